/*
 * Pairs an avatar file with its dataUrl string, private to this file.
 */
package com.prileno.customer.ui.clean

import java.io.File

private data class PreparedAvatar(val file: File, val dataUrl: String)
