/*
 * Carries a serializable transfer download result: a success flag, an optional error, and account,
 * user, person, template and diagnostic sections, each paired with a nullable Long modified value.
 */
package com.nordalio.data

import com.nordalio.database.AccountEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.UserEntity
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null or false; only persons, templates
 * and diagnostics carry a more flag.
 */
@Serializable
internal data class TransferDownloadResult (
	val success: Boolean = false,
	val error: String? = null,

	val account: AccountEntity? = null,
	val accountModified: Long? = null,

	val users: List<UserEntity>? = null,
	val usersModified: Long? = null,

	val persons: List<PersonEntity>? = null,
	val personsModified: Long? = null,
	val morePersons: Boolean = false,

	val templates: List<TransferTemplateData>? = null,
	val templatesModified: Long? = null,
	val moreTemplates: Boolean = false,

	val diagnostics: List<TransferDiagnosticComplete>? = null,
	val diagnosticsModified: Long? = null,
	val moreDiagnostics: Boolean = false
)
