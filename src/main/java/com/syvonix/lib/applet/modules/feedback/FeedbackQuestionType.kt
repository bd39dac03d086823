/*
 * Feedback question types, each tying the key the server receives to two string resources. The
 * enum holds only resource ids, so the texts come out in the current locale wherever they are
 * looked up.
 */
package com.syvonix.lib.applet.modules.feedback

import com.syvonix.lib.applet.R

/**
 * Feedback question types: value is what the server receives, resId the list row text and
 * titleResId the title on the submit form.
 */
enum class FeedbackQuestionType(val value: String, val resId: Int, val titleResId: Int) {
    /**
     * Declaration order is the order of values() and of the ordinals, so inserting an entry shifts
     * the ordinals of all the entries after it.
     */
    CANT_OPEN_APP("cantOpenApp", R.string.fin_applet_fdbk_type_cant_open_app, R.string.fin_applet_fdbk_title_cant_open_app),
    APP_FALL_BACK("appFallBack", R.string.fin_applet_fdbk_type_app_fall_back, R.string.fin_applet_fdbk_title_app_fall_back),
    APP_STUCK("appStuck", R.string.fin_applet_fdbk_type_app_stuck, R.string.fin_applet_fdbk_title_app_stuck),
    /**
     * The constant's name and its key differ here. The key "whiteScreen" is what gets sent, so
     * renaming the constant changes nothing on the server.
     */
    WB_SCREE("whiteScreen", R.string.fin_applet_fdbk_type_wb_scree, R.string.fin_applet_fdbk_title_wb_scree),
    CRASH("crash", R.string.fin_applet_fdbk_type_crash, R.string.fin_applet_fdbk_title_crash),
    SURFACE_MIS("surfaceMis", R.string.fin_applet_fdbk_type_surface_mis, R.string.fin_applet_fdbk_title_surface_mis),
    SURFACE_LOAD_SLOW("surfaceLoadSlow", R.string.fin_applet_fdbk_type_surface_load_slow, R.string.fin_applet_fdbk_title_surface_load_slow),
    OTHER("other", R.string.fin_applet_fdbk_type_other, R.string.fin_applet_fdbk_title_other),
    PORNOGRAPHIC("pornographic", R.string.fin_applet_fdbk_type_pornographic, R.string.fin_applet_fdbk_title_pornographic),
    ERR_GUIDE("errGuide", R.string.fin_applet_fdbk_type_err_guide, R.string.fin_applet_fdbk_title_err_guide),
    HARASS("harass", R.string.fin_applet_fdbk_type_harass, R.string.fin_applet_fdbk_title_harass),
    FAKE("fake", R.string.fin_applet_fdbk_type_fake, R.string.fin_applet_fdbk_title_fake),
    SMEAR_CAMPAIGN("smearCampaign", R.string.fin_applet_fdbk_type_smear_campaign, R.string.fin_applet_fdbk_title_smear_campaign),
    /**
     * The key "inconsistentSvr" is spelt differently from the constant and its resource names, so
     * a lookup by key has to use value and not the constant's name.
     */
    INCONSISTEN_SVR("inconsistentSvr", R.string.fin_applet_fdbk_type_inconsisten_svr, R.string.fin_applet_fdbk_title_inconsisten_svr),
    ILLEGAL_CRIME("illegalCrime", R.string.fin_applet_fdbk_type_illegal_crime, R.string.fin_applet_fdbk_title_illegal_crime),
    TORT("tort", R.string.fin_applet_fdbk_type_tort, R.string.fin_applet_fdbk_title_tort),
    DISINFORMATION("disinformation", R.string.fin_applet_fdbk_type_disinformation, R.string.fin_applet_fdbk_title_disinformation),
    COLL_PRI_INFO("collPriInfo", R.string.fin_applet_fdbk_type_coll_pri_info, R.string.fin_applet_fdbk_title_coll_pri_info),
    /**
     * REPORT_OTHER and OTHER are separate entries with separate keys, "reportOther" and "other".
     */
    REPORT_OTHER("reportOther", R.string.fin_applet_fdbk_type_report_other, R.string.fin_applet_fdbk_title_report_other)
}
