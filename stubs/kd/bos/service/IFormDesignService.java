// Stand-in for the host platform's designer service contract (implemented by the project's PrintDesignerService).
package kd.bos.service;

public interface IFormDesignService {
}
