/*
 * Holds the server endpoint paths as constants and joins any of them onto the configured base URL.
 */
package com.elleto.staffapp.core

object ApiPath {
    const val LOGIN = "/line/LineApi.login"
    const val COMPANY_INFO = "/line/LineApi.companyInfo"
    const val GET_LIST = "/line/LineApi.getList"
    const val GET_TYPE = "/line/LineApi.getType"
    const val TAKE_TICKET = "/line/LineApi.takeTicket"
    const val GET_QUEUE = "/line/LineApi.getQueue"
    const val CALL_NEXT = "/line/LineApi.callNext"
    const val CALL_BY_ID = "/line/LineApi.callById"
    const val FINISH = "/line/LineApi.finish"
    const val SKIP = "/line/LineApi.skip"
    const val RESOLVE_IC_CARD = "/line/LineApi.resolveIcCard"

    /**
     * Plain concatenation with no slash added, so url(LOGIN) is BASE_URL followed by
     * /line/LineApi.login.
     */
    fun url(path: String) = AppConfig.BASE_URL + path
}
