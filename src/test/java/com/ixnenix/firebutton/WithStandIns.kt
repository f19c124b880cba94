package com.ixnenix.firebutton

import com.ixnenix.firebutton.stubs.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass

/** Test classes that run against the servers' stand-ins: one stand-in server for the whole class. */
abstract class WithStandIns {
    companion object {
        lateinit var stub: StubServer

        @BeforeClass @JvmStatic fun startStandIns() { stub = StubServer.start() }

        @AfterClass @JvmStatic fun stopStandIns() = stub.close()
    }
}
