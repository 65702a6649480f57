package com.renbera.bymss.splash

object SerialConfig {
    /** 1 puts effects behind a reward ad and shows the feed ad; any other value turns ads off. */
    var adFlag: Int = 1
}
