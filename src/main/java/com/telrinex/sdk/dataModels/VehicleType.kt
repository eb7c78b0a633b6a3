package com.telrinex.sdk.dataModels

/**
 * This enum exposes the differient vehicle types that a driver can use to compleate a task.
 */
enum class VehicleType {
  /** Driver has no active assigned vehicle */
  NONE,
  /** Driver is using a bicycle */
  BICYCLE,
  /** Driver is using a motorcyle */
  MOTORCYCLE,
  /** Driver is using a car */
  CAR,
  /** Driver is using a truck */
  TRUCK
}
