// Stand-in for the host platform's metadata checks: whether a number or name is already used by registered metadata.
package kd.bos.devportal.util;

import kd.bos.metadata.dao.MetadataDao;

public class MetaDataUtil {
    public boolean checkNumber(String number) {
        return MetadataDao.exists(number, null);
    }

    public boolean checkName(String name) {
        return MetadataDao.exists(null, name);
    }
}
