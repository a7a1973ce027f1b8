/*
 * Keeps person rows of the PersonEntity table for the PersonDao interface, running every call on
 * one shared RoomDatabase through performSuspending. Inserts, updates and deletes go through three
 * adapters built once in init. Each adapter pairs a fixed SQL statement with a bind step that
 * copies entity fields onto numbered placeholders. Reads prepare a fresh statement per call, bind
 * their arguments, find each column position by name and rebuild every row as a PersonEntity.
 * Dates cross the boundary as text through one LocalDateConverter instance and booleans as 1 or 0,
 * and every read is limited to one account id.
 */
package com.nordalio.database

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.datetime.LocalDate

/**
 * Implements PersonDao over the RoomDatabase passed to the constructor. All of its fields are
 * read-only once init has finished, so calls from several coroutines share only the database and
 * the prebuilt adapters.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
@StabilityInferred(parameters = 0)
public class PersonDao_Impl(
  __db: RoomDatabase,
) : PersonDao {
  /**
   * The database every method runs against; performSuspending uses it to get a connection and, for
   * writes, a transaction.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves every bind and every read, so a date is written, compared and
   * read back in the same text form. findByNameAndDob depends on this because it matches dob by
   * plain equality.
   */
  private val __localDateConverter: LocalDateConverter = LocalDateConverter()

  private val __insertAdapterOfPersonEntity: EntityInsertAdapter<PersonEntity>

  /**
   * Deletes by id alone; every other field of the entity passed in is ignored.
   */
  private val __deleteAdapterOfPersonEntity: EntityDeleteOrUpdateAdapter<PersonEntity>

  /**
   * Rewrites all eleven columns of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfPersonEntity: EntityDeleteOrUpdateAdapter<PersonEntity>
  /**
   * Property initializers and init blocks run in declaration order, so __localDateConverter
   * already exists when the adapters below capture it.
   */
  init {
    this.__db = __db
    // Bind indices 1 to 11 must follow the column list in createQuery exactly. Adding a column to
    // PersonEntity means extending both the list and bind together, or values land in the wrong
    // columns.
    this.__insertAdapterOfPersonEntity = object : EntityInsertAdapter<PersonEntity>() {
      // OR REPLACE means that when the new row clashes with an existing one on a unique
      // constraint, SQLite deletes the old row and inserts this one. insert therefore also acts as
      // an upsert and raises no error for a duplicate.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `PersonEntity` (`id`,`accountid`,`deleted`,`modified`,`firstname`,`surname`,`dob`,`gender`,`weight`,`height`,`needSync`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PersonEntity) {
        // SQLite placeholders are 1-based; index 1 is the id column.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountid)
        // Booleans are stored as integers, true as 1 and false as 0, which is what the
        // deleted=false and needSync=true filters in the queries compare against.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // modified is bound as a raw Long; findLast compares on this number and findForSync sorts
        // by it.
        statement.bindLong(4, entity.modified)
        statement.bindText(5, entity.firstname)
        statement.bindText(6, entity.surname)
        // When the converter returns null for the date, SQL NULL is bound rather than text.
        val _tmp_1: String? = __localDateConverter.dateToTimestamp(entity.dob)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_1)
        }
        // gender, weight and height are optional: a Kotlin null becomes SQL NULL, and otherwise
        // the value is bound, with weight and height widened from Int to Long.
        val _tmpGender: String? = entity.gender
        if (_tmpGender == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpGender)
        }
        val _tmpWeight: Int? = entity.weight
        if (_tmpWeight == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpWeight.toLong())
        }
        val _tmpHeight: Int? = entity.height
        if (_tmpHeight == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpHeight.toLong())
        }
        // needSync uses the same 1/0 encoding as deleted.
        val _tmp_2: Int = if (entity.needSync) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
      }
    }
    // Only the id is bound, so deleting a copy with stale fields still removes the stored row. If
    // no row has that id, nothing changes.
    this.__deleteAdapterOfPersonEntity = object : EntityDeleteOrUpdateAdapter<PersonEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `PersonEntity` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PersonEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // Placeholders 1 to 11 set the columns and placeholder 12 picks the row: twelve binds for
    // twelve question marks.
    this.__updateAdapterOfPersonEntity = object : EntityDeleteOrUpdateAdapter<PersonEntity>() {
      // OR ABORT makes a constraint violation abort this statement and surface as an exception.
      // Because id is both set and matched from the same entity.id, this update never changes a
      // row's id. When no row matches, zero rows change and nothing is reported.
      protected override fun createQuery(): String = "UPDATE OR ABORT `PersonEntity` SET `id` = ?,`accountid` = ?,`deleted` = ?,`modified` = ?,`firstname` = ?,`surname` = ?,`dob` = ?,`gender` = ?,`weight` = ?,`height` = ?,`needSync` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PersonEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountid)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.modified)
        statement.bindText(5, entity.firstname)
        statement.bindText(6, entity.surname)
        // Same converter and null handling as the insert bind, so an updated date is stored in the
        // same form as an inserted one.
        val _tmp_1: String? = __localDateConverter.dateToTimestamp(entity.dob)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_1)
        }
        val _tmpGender: String? = entity.gender
        if (_tmpGender == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpGender)
        }
        val _tmpWeight: Int? = entity.weight
        if (_tmpWeight == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpWeight.toLong())
        }
        val _tmpHeight: Int? = entity.height
        if (_tmpHeight == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpHeight.toLong())
        }
        val _tmp_2: Int = if (entity.needSync) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        // The WHERE binding reuses entity.id, so the row updated is the one that carries the
        // entity's current id.
        statement.bindText(12, entity.id)
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the write uses a writer connection
   * inside a transaction; the caller gets nothing back.
   */
  public override suspend fun insert(item: PersonEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPersonEntity.insert(_connection, item)
  }

  /**
   * Any count that handle yields is dropped, so a caller cannot tell whether a row was actually
   * deleted.
   */
  public override suspend fun delete(item: PersonEntity) {
    performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfPersonEntity.handle(_connection, item)
    }
  }

  /**
   * Same write settings as insert. An entity whose id is not stored is not inserted here; the call
   * simply changes nothing.
   */
  public override suspend fun update(item: PersonEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfPersonEntity.handle(_connection, item)
    }
  }

  /**
   * Returns the first matching row, or null when nothing matches. A row marked deleted counts as
   * absent, and an id that belongs to another account also gives null.
   */
  public override suspend fun getById(accountId: String, personId: String): PersonEntity? {
    // SQLite reads the literal false as 0, which matches the 1/0 encoding the adapters write.
    val _sql: String = "SELECT * FROM PersonEntity WHERE deleted=false AND accountid=? AND id=?"
    // Reads pass isReadOnly true and inTransaction false: they need only a reader connection and
    // run outside any transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when binding, column lookup or row
      // conversion throws.
      try {
        // Argument numbers follow the order of the question marks in _sql: account first, then
        // person id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, personId)
        // Column positions are looked up by name before stepping. getColumnIndexOrThrow throws if
        // the result lacks a column, so a schema missing any of these eleven names fails here
        // rather than partway through a row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        // Only one step is taken, so if several rows matched, only the first is returned. With no
        // row, step returns false and the result is null.
        val _result: PersonEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Stored booleans are read back as integers, and any nonzero value counts as true: 1
          // gives true, 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          // dob is declared non-null, yet a NULL column is passed to fromTimestamp as null; what
          // LocalDate, if any, comes back is decided by the converter alone.
          val _tmpDob: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_1)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          // A NULL weight stays null. A stored number is read as Long and narrowed with toInt,
          // which keeps only the low 32 bits of values beyond the Int range.
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_2 != 0
          // Arguments are passed by name, so the constructor's parameter order does not matter
          // here.
          _result = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
        } else {
          _result = null
        }
        // The last expression of the block is what performSuspending hands back to the caller.
        _result
      } finally {
        // The statement is closed on every path and never reused across calls.
        _stmt.close()
      }
    }
  }

  /**
   * Searches one account's non-deleted persons whose first name or surname matches text with SQL
   * LIKE, sorted by surname, then first name, then date of birth.
   */
  public override suspend fun find(accountId: String, text: String?): List<PersonEntity> {
    // text is bound unchanged, so wildcards must come with it. "an%" matches "Anna" and
    // "Andersen", while "an" matches only a name that is exactly "an", in any ASCII case, since
    // SQLite's LIKE ignores ASCII case by default.
    val _sql: String =
        "SELECT * FROM PersonEntity WHERE deleted=false AND accountid=? AND (firstname like ? OR surname like ?) ORDER BY surname, firstname, dob"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        // The same text fills both LIKE placeholders. A null text binds NULL to each, and because
        // LIKE NULL is never true, the search then returns an empty list.
        if (text == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, text)
        }
        _argIndex = 3
        if (text == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, text)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        // Rows are collected in the order the query yields them; with no match the list is empty,
        // never null.
        val _result: MutableList<PersonEntity> = mutableListOf()
        // Each step moves to the next row, and the loop ends when step returns false after the
        // last one.
        while (_stmt.step()) {
          val _item: PersonEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          val _tmpDob: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_1)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_2 != 0
          _item = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * surname comes before firstname in the signature, but the SQL names firstname first, so the
   * binds below place them in placeholder order.
   */
  public override suspend fun findByName(
    accountId: String,
    surname: String,
    firstname: String,
  ): List<PersonEntity> {
    // Exact equality with no wildcards, so case and spacing must match what was stored.
    val _sql: String =
        "SELECT * FROM PersonEntity WHERE deleted=false AND accountid=? AND (firstname=? AND surname=?) ORDER BY surname, firstname, dob"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        // Placeholder 2 takes firstname and placeholder 3 takes surname, following the WHERE
        // clause rather than the parameter order. Swapping them would search for reversed names
        // without any error.
        _stmt.bindText(_argIndex, firstname)
        _argIndex = 3
        _stmt.bindText(_argIndex, surname)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        val _result: MutableList<PersonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          val _tmpDob: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_1)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_2 != 0
          _item = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like findByName but also requires an equal date of birth. The given LocalDate goes through the
   * same converter the adapters use, so it compares against the stored text form.
   */
  public override suspend fun findByNameAndDob(
    accountId: String,
    surname: String,
    firstname: String,
    dob: LocalDate,
  ): List<PersonEntity> {
    val _sql: String =
        "SELECT * FROM PersonEntity WHERE deleted=false AND accountid=? AND (firstname=? AND surname=? AND dob=?) ORDER BY surname, firstname, dob"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, firstname)
        _argIndex = 3
        _stmt.bindText(_argIndex, surname)
        // If the converter yields null for the date, NULL is bound; dob=NULL is never true, so the
        // list comes back empty.
        _argIndex = 4
        val _tmp: String? = __localDateConverter.dateToTimestamp(dob)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        val _result: MutableList<PersonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          // The names shift by one in this method because _tmp already holds the converted dob
          // argument: the row's deleted value sits in _tmp_1, the dob text in _tmp_2 and needSync
          // in _tmp_3.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          val _tmpDob: LocalDate
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_2)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_3 != 0
          _item = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to count non-deleted persons of one account that were themselves modified after the
   * modified threshold, or that have at least one DiagnosticEntity row modified after it.
   */
  public override suspend fun findLast(
    accountId: String,
    modified: Long,
    count: Int,
  ): List<PersonEntity> {
    // The LEFT JOIN yields one row per diagnostic, or one row with NULL diagnostic columns when a
    // person has none, and GROUP BY p.id folds these back to one row per person. With threshold
    // 100, a person modified at 50 with diagnostics at 80 and 120 joins into two rows; the 120 row
    // passes, and the person appears once. A person at 50 with no diagnostics has d.modified NULL,
    // fails both tests and is left out.
    val _sql: String =
        "SELECT p.* FROM PersonEntity p LEFT JOIN DiagnosticEntity d ON d.personid=p.id WHERE p.deleted=false AND p.accountid=? AND (p.modified>? OR d.modified>?) GROUP BY p.id ORDER BY surname, firstname, dob LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        // The same threshold fills both comparisons: placeholder 2 for the person and placeholder
        // 3 for the diagnostic.
        _stmt.bindLong(_argIndex, modified)
        _argIndex = 3
        _stmt.bindLong(_argIndex, modified)
        _argIndex = 4
        // LIMIT is applied after grouping and sorting, so the first count persons in name order
        // are kept. SQLite treats a negative limit as no limit.
        _stmt.bindLong(_argIndex, count.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        val _result: MutableList<PersonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          val _tmpDob: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_1)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_2 != 0
          _item = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like find, but with no deleted filter and no ORDER BY: soft-deleted persons are included, and
   * row order is whatever SQLite produces.
   */
  public override suspend fun findAll(accountId: String, text: String?): List<PersonEntity> {
    val _sql: String =
        "SELECT * FROM PersonEntity WHERE accountid=? AND (firstname like ? OR surname like ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        // A null text binds NULL to both LIKE placeholders here as well, so no row matches and the
        // list is empty.
        if (text == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, text)
        }
        _argIndex = 3
        if (text == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, text)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        val _result: MutableList<PersonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          val _tmpDob: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_1)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_2 != 0
          _item = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every person of an account whose needSync flag is set, deleted ones included, in
   * ascending modified order.
   */
  public override suspend fun findForSync(accountId: String): List<PersonEntity> {
    val _sql: String =
        "SELECT * FROM PersonEntity WHERE accountid=? AND needSync=true ORDER BY modified"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountid: Int = getColumnIndexOrThrow(_stmt, "accountid")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfFirstname: Int = getColumnIndexOrThrow(_stmt, "firstname")
        val _columnIndexOfSurname: Int = getColumnIndexOrThrow(_stmt, "surname")
        val _columnIndexOfDob: Int = getColumnIndexOrThrow(_stmt, "dob")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfNeedSync: Int = getColumnIndexOrThrow(_stmt, "needSync")
        // Every returned row has needSync true; the flag stays set until resetForSync clears it
        // for that id.
        val _result: MutableList<PersonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountid: String
          _tmpAccountid = _stmt.getText(_columnIndexOfAccountid)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpFirstname: String
          _tmpFirstname = _stmt.getText(_columnIndexOfFirstname)
          val _tmpSurname: String
          _tmpSurname = _stmt.getText(_columnIndexOfSurname)
          val _tmpDob: LocalDate
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDob)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDob)
          }
          _tmpDob = __localDateConverter.fromTimestamp(_tmp_1)
          val _tmpGender: String?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getText(_columnIndexOfGender)
          }
          val _tmpWeight: Int?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpNeedSync: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNeedSync).toInt()
          _tmpNeedSync = _tmp_2 != 0
          _item = PersonEntity(
            id = _tmpId,
            accountid = _tmpAccountid,
            deleted = _tmpDeleted,
            modified = _tmpModified,
            firstname = _tmpFirstname,
            surname = _tmpSurname,
            dob = _tmpDob,
            gender = _tmpGender,
            weight = _tmpWeight,
            height = _tmpHeight,
            needSync = _tmpNeedSync,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the needSync flag of one person by id alone, without checking the account; an unknown
   * id changes nothing. A cleared row no longer appears in findForSync until some write sets
   * needSync to true again.
   */
  public override suspend fun resetForSync(id: String) {
    val _sql: String = "UPDATE PersonEntity SET needSync=false WHERE id=?"
    // Runs as a write inside a transaction, like the adapter-based methods; the block's Unit
    // result is what the method returns.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the UPDATE; its boolean result is ignored because an UPDATE
        // yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because this class creates its LocalDateConverter
   * itself, so no converter instance has to be supplied to the database builder.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
