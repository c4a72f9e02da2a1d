/*
 * Declares MainActivity, which adds nothing and relies entirely on BaseMainActivity's inherited
 * behavior.
 */
package com.renvinix.app

import app.downloader.BaseMainActivity

class MainActivity : BaseMainActivity()
