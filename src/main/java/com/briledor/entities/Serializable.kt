/*
 * Marker interface with no members, used as ConfigurableWidget's bound on its entity.
 */
package com.briledor.entities

interface Serializable
