/*
 * Lists three log categories; their ordinals run 0 to 2 in declared order.
 */
package cyrivia.plugin.app.inswave.applog

enum class AppLogType {
    TYPE_ALL,
    TYPE_WEB_CONSOLE,
    TYPE_WEB_SQUARE;
}
