package com.ll100.small_coin.model

// Marker interface for mappable model classes.
interface Mappable
