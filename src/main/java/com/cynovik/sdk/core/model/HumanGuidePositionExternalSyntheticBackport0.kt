package com.cynovik.sdk.core.model

// ktlint-disable filename
class `HumanGuidePosition$$ExternalSyntheticBackport0`
