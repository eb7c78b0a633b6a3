package com.telrinex.sdk.dataModels

/**
 * Object holding the data assoicated with the driver's currently active vehicle
 *
 * @param type The vehicle type of this vehicle (enum)
 * @param description The description/make/model of this vehicle
 * @param licensePlate The license plate of this vehicle
 * @param color The color of this vehicle
 */
data class Vehicle(
  val type: VehicleType,
  val description: String?,
  val licensePlate: String?,
  val color: String?
)
