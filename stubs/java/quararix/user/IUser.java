package quararix.user;

/**
 * Stand-in for the BI server's user.
 */
public interface IUser {
    String getName();

    String getAlias();
}
