// Stand-in for the host server's class com.melnodor.sb.jdbc.DataSourceInfo.
package com.melnodor.sb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A JDBC data source configured by name through system properties:
 * <ul>
 * <li>liveview.jdbc.&lt;name&gt;.url (required)</li>
 * <li>liveview.jdbc.&lt;name&gt;.user, liveview.jdbc.&lt;name&gt;.password</li>
 * <li>liveview.jdbc.&lt;name&gt;.share.connections: true to have its users share one connection
 * (default false: each user opens its own)</li>
 * </ul>
 */
public class DataSourceInfo {

    private static final String PROPERTY_PREFIX = "liveview.jdbc.";

    private final String name;
    private final String url;
    private final String user;
    private final String password;
    private final boolean shareConnections;

    private DataSourceInfo(String name, String url, String user, String password, boolean shareConnections) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.shareConnections = shareConnections;
    }

    /**
     * The data source of that name, read from the system properties now.
     *
     * @throws SQLException when no URL is configured for the name
     */
    public static DataSourceInfo getDataSourceInfo(String name) throws SQLException {
        if (name == null || name.trim().isEmpty()) {
            throw new SQLException("no JDBC data source name given");
        }
        String prefix = PROPERTY_PREFIX + name + ".";
        String url = System.getProperty(prefix + "url");
        if (url == null || url.trim().isEmpty()) {
            throw new SQLException(String.format("JDBC data source %s is not configured (no %surl)", name, prefix));
        }
        return new DataSourceInfo(name, url.trim(), System.getProperty(prefix + "user"),
                System.getProperty(prefix + "password"),
                Boolean.parseBoolean(System.getProperty(prefix + "share.connections", "false")));
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the users of this data source share one connection.
     */
    public boolean shareConnections() {
        return shareConnections;
    }

    /**
     * A new connection; the caller closes it.
     */
    public Connection getConnection() throws SQLException {
        return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
    }
}
