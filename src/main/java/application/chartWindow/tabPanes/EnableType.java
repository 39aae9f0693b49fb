package application.chartWindow.tabPanes;

/**
 * Why a tab's controls are being disabled or enabled.
 */
public enum EnableType {
    STREAMING,
    DEVICE_NOT_RESPONDING
}
