package cyrivia.plugin.app.applog

/**
 * 日志类型，枚举
 */
enum class AppLogType {
    /**
     * 全部日志
     */
    TYPE_ALL,
    /**
     * 控制台日志
     */
    TYPE_WEB_CONSOLE,
    /**
     * WebSquare 日志
     */
    TYPE_WEB_SQUARE
}
