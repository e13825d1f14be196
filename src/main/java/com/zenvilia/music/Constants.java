package com.zenvilia.music;

/**
 * BACKEND_URL ends with "/", so relative API paths are appended without a leading slash.
 */
public class Constants {

    /**
     * Base URL of the backend API.
     */
    public static final String BACKEND_URL = "https://api.backend.example/";
}
