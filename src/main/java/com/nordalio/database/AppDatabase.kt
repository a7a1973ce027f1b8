/*
 * Room database at schema version 1 that owns thirteen entity tables and hands out eight DAOs for
 * them. A built instance comes from getAppDatabase, and ConstructedBy names the class Room uses to
 * create it.
 */
package com.nordalio.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [
    SettingEntity::class, LoggingEntity::class, ClientEntity::class, AccountEntity::class, UserEntity::class, LoginEntity::class,
    PersonEntity::class, SensorEntity::class, TemplateEntity::class, DiagnosticEntity::class,
    CurveEntity::class, PointEntity::class, ThresholdEntity::class ], version = 1)
/**
 * Converters declared on the database apply to every entity and DAO it contains.
 */
@TypeConverters(LocalDateTimeConverter::class, LocalDateConverter::class)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room implements this function and the abstract properties below; each returns the DAO for
     * its tables.
     */
    abstract fun getSettingDao(): SettingDao
    abstract val loggingDao: LoggingDao
    abstract val clientDao: ClientDao
    abstract val accountDao: AccountDao
    abstract val personDao: PersonDao
    abstract val sensorDao: SensorDao
    abstract val diagnosticDao: DiagnosticDao
    abstract val templateDao: TemplateDao
}
