package br.com.tallevel.somaseg.inspetor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.tallevel.somaseg.inspetor";
    public static final String AWS_ARN = "YOUR_AWS_SNS_PLATFORM_ARN";
    public static final String AWS_COGNITO = "YOUR_AWS_COGNITO_POOL_ID";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "tallevel";
    public static final String HOST = "10.0.0.151";
    public static final String URL = "https://www.servidor-central.example";
    public static final int VERSION_CODE = 123000;
    public static final String VERSION_NAME = "7.8";
}
