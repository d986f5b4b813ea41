/*
 * Declares a fixed set of public int constants and has no methods. Every field is assigned where
 * it is declared, except one that gets its value in the static initializer at the end.
 */
package com.localytics.androidx;

public final class BoolResourceIds
{
    public static final int abc_action_bar_embed_tabs = 2131034112;

    public static final int abc_allow_stacked_button_bar = 2131034113;

    public static final int abc_config_actionMenuItemAllCaps = 2131034114;

    public static final int ll_collect_adid = 2131034116;

    public static final int ll_collect_android_id = 2131034117;

    public static final int ll_fcm_direct_boot_aware = 2131034118;

    /**
     * This field is declared blank final and is set only in the static block below. So it is not a
     * compile-time constant: code compiled against it reads the field at run time and does not
     * inline the number.
     */
    public static final int ll_fcm_push_services_auto_integrate;

    public static final int ll_fcm_push_services_enabled = 2131034120;

    public static final int ll_gdpr_server_integration = 2131034121;

    public static final int ll_ignore_standard_event_clv = 2131034122;

    public static final int ll_live_logging_enabled = 2131034123;

    public static final int ll_places_enabled = 2131034125;

    public static final int ll_push_tracking_activity_enabled = 2131034126;

    public static final int ll_referral_receiver_enabled = 2131034127;

    public static final int ll_use_https = 2131034128;

    public static final int mtrl_btn_textappearance_all_caps = 2131034129;

    static
    {
        ll_fcm_push_services_auto_integrate = 2131034119;
    }
}
