package com.telrinex.internal

import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module

/**
 * Koin scans com.telrinex.sdk for annotated definitions belonging to this module.
 */
@Module
@ComponentScan("com.telrinex.sdk")
class SdkModule
