// Stand-in for the host platform's current-user service that filters use (e.g. for "current user").
package kd.bos.service;

public interface IUserService {
    long getCurrentUserId();
}
