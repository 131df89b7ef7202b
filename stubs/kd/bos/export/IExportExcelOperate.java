// Stand-in for the host platform's marker of views whose grid can be exported.
package kd.bos.export;

public interface IExportExcelOperate {
}
