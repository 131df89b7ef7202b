// Stand-in for the host platform's column contract of list/report grids.
package kd.bos.entity;

public interface IBaseColumn {
}
