package com.elleto.staffapp.core

object AppConfig {
    /** JVM system property staffapp.baseUrl overrides it, e.g. to point at a local server. */
    val BASE_URL: String = System.getProperty("staffapp.baseUrl", "https://queue-api.example")

    /**
     * In milliseconds, so 15_000 is 15 seconds.
     */
    const val TIMEOUT_MS = 15_000

    /**
     * Tab values equal the matching ST_ codes (0, 2, 3). No tab value uses ST_CALLING's 1.
     */
    const val TAB_WAITING = 0
    const val TAB_DONE = 2
    const val TAB_CANCEL = 3

    const val ST_WAITING = 0
    const val ST_CALLING = 1
    const val ST_DONE = 2
    const val ST_CANCEL = 3
    /** 等待中与叫号中两种状态 */
    const val ST_QUEUING = "0,1"

    /** 排队类型 */
    const val TYPE_ALL = 0
    const val TYPE_BATH = 1
    const val TYPE_MEAL = 2

    const val DEFAULT_STATION_ID = 0

    /** 客户服务电话 */
    const val SERVICE_PHONE = "400-000-0000"

    /** 每页条数 */
    const val PAGE_SIZE = 200
}
