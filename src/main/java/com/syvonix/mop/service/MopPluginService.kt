/*
 * Holds one process-wide ApisManager that maps every API name an IApi declares to that instance,
 * so an Event is routed by its name.
 */
package com.syvonix.mop.service

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.mop.interfaces.Event

/** The plugin side's registry of API instances, by API name. */
class MopPluginService private constructor() {

    val apisManager = ApisManager()

    class ApisManager {
        private val apis = HashMap<String, IApi>()

        fun registerApi(api: IApi) {
            // Registering a name again replaces the earlier instance for that name.
            api.apis().forEach { apis[it] = api }
        }

        fun getApiInstance(event: Event): IApi? = apis[event.name]
    }

    companion object {
        private val shared by lazy { MopPluginService() }

        @JvmStatic
        fun getInstance(): MopPluginService = shared
    }
}
