/*
 * Empties four DAO tables in turn through a DatabaseModule built on the plugin's application
 * context.
 */
package cyrivia.plugin.app

import inswave.cyrivia.base.db.DatabaseModule

internal suspend fun appResetDeleteAll(plugin: AppPlugin) {
    val context = plugin.pluginContext.applicationContext
    val module = DatabaseModule(context)
    module.assetZipDao.deleteAll()
    module.localResourceDao.deleteAll()
    module.refreshHashDao.deleteAll()
    module.userResourceDao.deleteAll()
}
