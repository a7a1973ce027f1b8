/*
 * Synchronizes one account's local data with a server in a single pass. It first uploads each
 * locally flagged kind of record (account, users, templates, persons, diagnostic charts), clearing
 * a record's flag only after the server reports success. It then downloads what the server reports
 * as modified and stores it locally with the flag cleared. A StringBuilder gathers a short
 * per-kind summary, which is saved on the account together with the sync time and the server's
 * modification markers.
 */
package com.nordalio

import com.nordalio.data.TransferCredentials
import com.nordalio.database.TEST_ACCOUNT_ID
import com.nordalio.database.TemplateEntity
import com.nordalio.internet.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.encoding.Base64

/**
 * Runs on Dispatchers.IO so the DAO and network calls stay off the caller's thread. It returns
 * true only when the download response says more persons, templates or diagnostics are pending,
 * which lets the caller repeat the call until the result is false.
 */
suspend fun Repository.synchronize(credentials: TransferCredentials): Boolean = withContext(Dispatchers.IO) {
    //sync data between client and server
    if(credentials.accountid==TEST_ACCOUNT_ID) //nothing to do
        return@withContext false

    val accountDao = database.accountDao
    val personDao = database.personDao
    val templateDao = database.templateDao
    val diagnosticDao = database.diagnosticDao

    val apiService = ApiService.instance

    val log = StringBuilder()

    // A missing account row aborts the whole sync with an exception before anything is uploaded.
    var account = accountDao.getById(credentials.accountid)?: throw Exception("account not found")

    //upload account data
    if (account.needSync) {
        val result = apiService.uploadAccount(account, credentials)
        // A failed account upload is only logged; needSync stays set in the database, so a later
        // run tries the upload again.
        if (!result.success) {
            logger.log("upload account no-success ${account.id}, ${account.name}: ${result.error}")
        } else {
            accountDao.resetForSync(account.id)
            // The local copy must match the reset row, because this value is written back by the
            // final update. Without this copy, that update would set needSync to true again.
            account = account.copy(needSync = false)
        }
    }

    //upload user data
    val users = accountDao.findUsersForSync(credentials.accountid)
    // Each user is handled on its own: a failure or exception is logged and the loop moves on,
    // leaving that user flagged for the next run.
    for (user in users) {
        try {
                logger.log("sync upload user ${user.id}, ${user.name}")
                val result = apiService.uploadUser(user, credentials)
                if (!result.success) {
                    logger.log("upload user no-success ${user.id}, ${user.name}: ${result.error}")
                    continue
                }
                accountDao.resetUserForSync(user.id)
            } catch (e: Exception) {
            logger.logException("sync upload user ${user.id}, ${user.name}", e)
        }
    }

    //upload template data
    val templates = templateDao.findForSync(credentials.accountid)
    // Same per-record pattern as users: the flag is reset only after a successful upload.
    for (template in templates) {
        try {
            logger.log("sync upload template ${template.id}, ${template.name}")
            val result = apiService.uploadTemplate(template, credentials)
            if (!result.success) {
                logger.log("upload template no-success ${template.id}, ${template.name}: ${result.error}")
                continue
            }
            templateDao.resetForSync(template.id)
        } catch (e: Exception) {
            logger.logException("sync upload template ${template.id}, ${template.name}", e)
        }
    }

    //upload person data
    val persons = personDao.findForSync(credentials.accountid)
    for (person in persons) {
        try {
            logger.log("sync upload person ${person.id}, ${person.surname}, ${person.firstname}")
            val result = apiService.uploadPerson(person, credentials)
            if (!result.success) {
                logger.log("upload person no-success ${person.id}, ${person.surname}, ${person.firstname}: ${result.error}")
                continue
            }
            personDao.resetForSync(person.id)
        } catch (e: Exception) {
            logger.logException("sync upload person ${person.id}, ${person.surname}, ${person.firstname}", e)
        }
    }

    //upload diagnostic chart
    val diagnostics = diagnosticDao.findForSync(credentials.accountid)
    for (diagnostic in diagnostics) {
        try {
            logger.log("sync upload diagnostic ${diagnostic.id}, ${diagnostic.personid}")
            // The chart is loaded inside the try, so a failed load is caught and logged like a
            // failed upload, and the diagnostic stays flagged.
            val chart = diagnosticDao.loadChart(diagnostic.id)
            val result = apiService.uploadChart(chart, credentials)
            if (!result.success) {
                logger.log("sync upload diagnostic ${diagnostic.id}, ${diagnostic.personid}: ${result.error}")
                continue
            }
            diagnosticDao.resetForSync(diagnostic.id)
        } catch (e: Exception) {
            logger.logException("sync upload person ${diagnostic.id}, ${diagnostic.personid}", e)
        }
    }


    //download data
    val download = apiService.downloadModified(account, credentials)
    // On a failed download the summary is just the error text, yet the sync time and summary are
    // still saved below.
    if (!download.success) {
        log.append("error ${download.error}")
        logger.log("sync download no-success: ${download.error}")
    } else {
        logger.log("sync download " +
                " account: ${if(download.account==null) 0 else 1}" +
                " users: ${download.users?.size ?: 0}" +
                " templates: ${download.templates?.size ?: 0}" +
                " persons: ${download.persons?.size ?: 0}" +
                " diagnostics: ${download.diagnostics?.size ?: 0}"
        )

        if (download.account != null) {
            log.append("accounts: 1 ")
            try {
                // Downloaded data is stored with needSync false so it is not uploaded straight
                // back on the next run.
                val accountToSave = download.account.copy(needSync = false)
                accountDao.update(accountToSave)
                // The server version replaces the local value so that the final update writes it
                // together with the sync fields, rather than overwriting it with the older copy.
                account = accountToSave
            } catch (ex: Exception) {
                log.append("(1 error) ")
                logger.logException("save downloaded account ${account.id}", ex)
            }
        }


        if (download.users != null) {
            log.append("users: ${download.users.size} ")
            var errors = 0
            for (user in download.users) {
                try {
                    // Every downloaded user is stored under the credentials' account id, whatever
                    // id the server sent.
                    accountDao.saveUser(
                        user.copy(
                            accountid = credentials.accountid,
                            needSync = false
                        )
                    )
                } catch (e: Exception) {
                    errors++
                    logger.logException("save downloaded user ${user.id}", e)
                }
            }
            if (errors > 0) log.append("($errors errors) ")
        }

        if (download.persons != null) {
            log.append("persons: ${download.persons.size} ")
            var errors = 0
            for (person in download.persons) {
                try {
                    val item = person.copy(
                            accountid = credentials.accountid,
                            needSync = false
                        )
                    // A REPLACE of a stored person would delete its diagnostics (cascade), so a
                    // stored one is updated and only a missing one inserted.
                    personDao.update(item)
                    // The update first covers a person already stored. If the person is not found
                    // afterwards, it is new and gets inserted. A person marked deleted that is
                    // unknown locally is never inserted.
                    if (!item.deleted && personDao.getById(item.accountid, item.id) == null)
                        personDao.insert(item)
                } catch (e: Exception) {
                    errors++
                    logger.logException("save downloaded person ${person.id}", e)
                }
            }
            if (errors > 0) log.append("($errors errors) ")
        }

        if (download.templates != null) {
            log.append("templates: ${download.templates.size} ")
            var errors = 0
            for (template in download.templates) {
                try {
                    // The template body arrives as Base64 text and is stored decoded; text that is
                    // not valid Base64 throws and is counted as an error for that template only.
                    templateDao.insert(
                        TemplateEntity(
                            id = template.id,
                            accountid = credentials.accountid,
                            deleted = template.deleted,
                            modified = template.modified,
                            type = template.type,
                            name = template.name,
                            content = Base64.decode(template.data),
                            needSync = false
                        )
                    )
                } catch (e: Exception) {
                    errors++
                    logger.logException("save downloaded template ${template.id}", e)
                }
            }
            if (errors > 0) log.append("($errors errors) ")
        }

        if (download.diagnostics != null) {
            log.append("diagnostics: ${download.diagnostics.size} ")
            var errors = 0
            for (diagnostic in download.diagnostics) {
                try {
                    val chart = apiService.convertToChart(diagnostic)
                    // The flag sits on the chart's nested diagnostic, so that inner object is
                    // copied with needSync false.
                    val saveChart = chart.copy(diagnostic = chart.diagnostic.copy(needSync = false))
                    diagnosticDao.save(saveChart, true)
                } catch (e: Exception) {
                    errors++
                    logger.logException("save downloaded diagnostic ${diagnostic.diagnostic.id}", e)
                }
            }
            if (errors > 0) log.append("($errors errors) ")
        }
    }

    // Set even after a failed download. An example summary after a partial success is "users: 3
    // persons: 2 (1 errors) ".
    account = account.copy(
        lastSynchronize = currentTimeSec
        , lastSyncResult = log.toString()
    )

    // Each server marker is replaced only when the response carries one; a null keeps the value
    // stored by an earlier run.
    if(download.accountModified!=null) {
        account = account.copy(serverAccountModified = download.accountModified)
    }
    if(download.usersModified!=null) {
        account = account.copy(serverUserModified = download.usersModified)
    }
    if(download.personsModified!=null) {
        account = account.copy(serverPersonModified = download.personsModified)
    }
    if(download.templatesModified!=null) {
        account = account.copy(serverTemplateModified = download.templatesModified)
    }
    if(download.diagnosticsModified!=null) {
        account = account.copy(serverDiagnosticModified = download.diagnosticsModified)
    }

    // A single write stores the account together with any downloaded changes, the reset flag, the
    // summary and the markers.
    accountDao.update(account)

    // If any of these flags is set, the server has more data than this response held, so the
    // caller should call again.
    download.morePersons || download.moreTemplates || download.moreDiagnostics
}
