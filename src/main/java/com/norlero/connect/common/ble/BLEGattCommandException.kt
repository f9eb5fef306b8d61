package com.norlero.connect.common.ble

// Errors such as trying to execute 2 operations at the same time can also happen
class BLEGattCommandException(command: BLEGattCommand) : Exception(
    "There may have been an error while executing the operation or 2 operations could have been executed at the same time, which is forbidden. Command: '$command'")
