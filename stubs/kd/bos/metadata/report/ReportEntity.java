// Stand-in for the host platform's report entity metadata (root entity of a report form).
package kd.bos.metadata.report;

import kd.bos.metadata.entity.MainEntity;

public class ReportEntity extends MainEntity {
}
