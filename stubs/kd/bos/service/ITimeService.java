// Stand-in for the host platform's time service (filters use it for "today" etc.).
package kd.bos.service;

import java.util.Date;

public interface ITimeService {
    Date getCurrentSystemTime();
}
