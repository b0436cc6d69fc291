/*
 * Pairs a colour name with an entity bounded by Serializable.
 */
package com.briledor.entities

class ConfigurableWidget<T : Serializable>(val color : String, val entity : T)
