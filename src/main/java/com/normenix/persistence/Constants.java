package com.normenix.persistence;

public interface Constants {

    /**
     * Name of the application
     */
    public static final String APP_NAME = "";

    /**
     * Name of Oracle Database
     */
    public static final String ORACLE = "";

    /**
     * Name of MySQL Database
     */
    public static final String MYSQL = "";
}
