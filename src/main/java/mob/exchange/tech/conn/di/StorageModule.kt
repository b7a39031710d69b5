/*
 * Registers two Koin singletons of IKycPhotoStorage, one for downloaded and one for uploaded KYC
 * files, each built from the Android context.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.KycPhotoStorage
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

const val KYC_DOWNLOADED_FILES_STORAGE: String = "kycDownloadedFiles"
const val KYC_UPLOADED_FILES_STORAGE: String = "kycUploadedFiles"

val storageModule: Module = module {

    // Both bindings share one type, so each injection point must pass named() with the matching
    // constant, and that same string also goes to the constructor.
    single<IKycPhotoStorage>(named(KYC_DOWNLOADED_FILES_STORAGE)) {
        KycPhotoStorage(androidContext(), KYC_DOWNLOADED_FILES_STORAGE)
    }

    single<IKycPhotoStorage>(named(KYC_UPLOADED_FILES_STORAGE)) {
        KycPhotoStorage(androidContext(), KYC_UPLOADED_FILES_STORAGE)
    }
}
