// Stand-in for the host platform's time service: the machine clock.
package kd.bos.service;

import java.util.Date;

public class TimeService implements ITimeService {
    @Override
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
