package com.nordalio

import androidx.room.Room
import com.nordalio.database.AppDatabase
import com.nordalio.database.getAppDatabase
import java.io.File

/** A real database file in the given folder, opened as the program opens its own. */
fun newTestDatabase(dir: File): AppDatabase =
    getAppDatabase(Room.databaseBuilder<AppDatabase>(name = File(dir, "test.db").absolutePath))
