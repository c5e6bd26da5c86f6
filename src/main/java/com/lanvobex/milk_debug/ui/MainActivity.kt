package com.lanvobex.milk_debug.ui

/**
 * Action or key names used to switch on pro mode and to open the code editor.
 */
const val ENABLE_PRO_MODE = "lanvobex.ENABLE_PRO_MODE"
const val RUN_CODE_EDITOR = "lanvobex.RUN_CODE_EDITOR"
