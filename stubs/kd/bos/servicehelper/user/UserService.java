// Stand-in for the host platform's user service handed to filter builders: no user-scoped filter values.
package kd.bos.servicehelper.user;

public class UserService {
}
