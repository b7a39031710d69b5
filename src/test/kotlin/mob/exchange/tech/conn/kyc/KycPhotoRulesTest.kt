/*
 * Drives the identity and proof-of-address photo screens under Robolectric with Koin overrides.
 * setUp swaps the uploaded-file storage for one that copies into a temporary folder, and binds
 * both view models to a fake interactor that counts uploads instead of calling a server. Tests
 * either show a real fragment in an AppCompat activity and deliver picked files through
 * onActivityResult, or drive a view model directly. After each step the main looper is idled, so
 * posted work finishes before anything is asserted. Files are built with exact byte sizes to hit
 * both sides of each size limit.
 */
package mob.exchange.tech.conn.kyc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.reflect.Proxy
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.proof_of_address.KycProofOfAddressFragment
import mob.exchange.tech.conn.fragments.kyc.proof_of_address.KycProofOfAddressViewModel
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycIdentityStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycIdentityViewModel
import mob.exchange.tech.conn.fragments.kyc.steps.identity.PhotoListView
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList
import mob.exchange.tech.conn.network.account.refresh.SessionApi
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The photo rules of the identity and proof-of-address screens: the size range of a picked file
 * (checked before upload), at most three photos per kind while the request is new, no file twice,
 * and no leaving the identity step without an identity document and a selfie.
 */
@RunWith(RobolectricTestRunner::class)
class KycPhotoRulesTest {

    /**
     * A fresh temporary folder per test holds the picked files and the storage copies, and is
     * removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * One fake serves the view models bound in setUp and those built directly, so its counters see
     * every upload.
     */
    private val interactor = FakePhotoInteractor()
    /**
     * The session is never needed here; its API proxy throws on any call.
     */
    private val session = KycSessionInteractor(
        Proxy.newProxyInstance(SessionApi::class.java.classLoader, arrayOf(SessionApi::class.java)) { _, _, _ ->
            throw UnsupportedOperationException()
        } as SessionApi
    )

    @Before
    fun setUp() {
        // Copies go into a subfolder so they never mix with the source photos in the root folder.
        val storage = CopyingStorage(folder.newFolder("uploaded"))
        // The app's own modules are up (the App starts them); these take the place of the server.
        loadKoinModules(module(override = true) {
            single<IKycPhotoStorage>(named("kycUploadedFiles")) { storage }
            viewModel { KycIdentityViewModel(interactor, session) }
            viewModel { KycProofOfAddressViewModel(interactor, session) }
        })
    }

    /** Previews still loading would otherwise report into the next test. */
    @After
    fun tearDown() {
        // Stopping Koin drops this test's overrides.
        stopKoin()
        Glide.tearDown()
    }

    @Test
    fun identityPhotoMustBeFrom500000To10000000Bytes() {
        val fragment = KycIdentityStepFragment()
        show(fragment)
        // The identity kind is chosen before the picks below, as the screen does before picking.
        fragment.getPhotoFromDevice(KycPhotoType.IDENTITY)
        val list = fragment.requireView().findViewById<PhotoListView>(R.id.identityPhotoList)

        // One byte under and one byte over the range are each refused with a toast, and no row is
        // added.
        pick(fragment, photo(499_999))
        assertEquals("The file is too small", ShadowToast.getTextOfLatestToast())
        pick(fragment, photo(10_000_001))
        assertEquals("The file is too large", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.childCount)

        // Both bounds themselves are accepted: each adds a row and one upload.
        pick(fragment, photo(500_000))
        pick(fragment, photo(10_000_000))
        assertEquals(2, list.childCount)
        assertEquals(2, interactor.uploaded)
    }

    @Test
    fun addressPhotoMustBeFrom512KiBTo10MiB() {
        val fragment = KycProofOfAddressFragment()
        show(fragment)
        fragment.getPhotoFromDevice(KycPhotoType.ADDRESS)
        val list = fragment.requireView().findViewById<PhotoListView>(R.id.addressPhotoList)

        // 524_287 is one byte under 512 KiB (524_288) and 10_485_761 one byte over 10 MiB
        // (10_485_760), so this screen counts in binary units while identity counts in decimal
        // ones.
        pick(fragment, photo(524_287))
        assertEquals("The file is too small", ShadowToast.getTextOfLatestToast())
        pick(fragment, photo(10_485_761))
        assertEquals("The file is too large", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.childCount)

        pick(fragment, photo(524_288))
        assertEquals(1, list.childCount)
        assertEquals(1, interactor.uploaded)
    }

    @Test
    fun identityStepNeedsADocumentAndASelfieToGoOn() {
        val fragment = KycIdentityStepFragment()
        show(fragment)
        // With no photos, the first missing requirement reported is the identity document.
        fragment.requireView().findViewById<android.view.View>(R.id.btnNext).performClick()
        assertEquals("Upload at least one identity document", ShadowToast.getTextOfLatestToast())

        fragment.getPhotoFromDevice(KycPhotoType.IDENTITY)
        // After one valid identity photo, the selfie is what is still missing.
        pick(fragment, photo(600_000))
        fragment.requireView().findViewById<android.view.View>(R.id.btnNext).performClick()
        assertEquals("Upload at least one selfie", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun atMostThreePhotosOfAKindWhileTheRequestIsNew() {
        // The server already holds three identity photos and two selfies.
        interactor.list = KycPhotoInfoList(identity = arrayListOf(info(1), info(2), info(3)), selfie = arrayListOf(info(4), info(5)))
        val viewModel = KycIdentityViewModel(interactor, session)
        viewModel.setupScreen()
        idle()
        // Three of a kind is the cap: identity is closed, while selfies stay open at two.
        assertFalse(viewModel.identityCreationIsAllowed)
        assertTrue(viewModel.selfieCreationIsAllowed)

        // A third selfie reaches the cap.
        viewModel.uploadSelfie(photo(600_000))
        idle()
        assertFalse(viewModel.selfieCreationIsAllowed)

        // Once the request has left its first state (a reviewer asked for more), the limit is off.
        interactor.initState = false
        // The flags follow the interactor's state at once, with no reload of the screen.
        assertTrue(viewModel.identityCreationIsAllowed)
        assertTrue(viewModel.selfieCreationIsAllowed)
    }

    @Test
    fun theSameFileIsNotAddedTwice() {
        val viewModel = KycIdentityViewModel(interactor, session)
        viewModel.setupScreen()
        idle()
        // The same file is offered first as identity and then as selfie; the second is refused,
        // the already-exists event fires and the selfie list stays empty.
        val file = photo(600_000)
        viewModel.uploadIdentity(file)
        idle()
        viewModel.uploadSelfie(file)
        idle()
        assertEquals(true, viewModel.getPhotoIsAlreadyExistState().value?.once)
        assertEquals(1, viewModel.getState().value?.state?.identity?.size)
        assertEquals(0, viewModel.getState().value?.state?.selfie?.size)

        // A view model built directly for the address screen shares the same fake, so its upload
        // adds to the same counter.
        val addressViewModel = KycProofOfAddressViewModel(interactor, session)
        idle()
        val addressFile = photo(600_000)
        addressViewModel.uploadAddressPhoto(addressFile)
        idle()
        // A separate File object naming the same file is refused too.
        addressViewModel.uploadAddressPhoto(File(addressFile.path))
        assertEquals(true, addressViewModel.photoIsAlreadyExistState.value?.once)
        assertEquals(1, addressViewModel.state.value?.state?.size)
        // Only one identity upload and one address upload happened in total.
        assertEquals(2, interactor.uploaded)
    }

    private fun show(fragment: Fragment) {
        // The theme is set before setup so that AppCompat views in the fragment's layout can
        // inflate.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
    }

    private fun pick(fragment: Fragment, file: File) {
        // Delivers the file URI as a successful activity result, then lets posted work run.
        fragment.onActivityResult(12, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each photo gets a distinct name, so no earlier file in the shared folder is overwritten.
     */
    private var photoCount = 0

    /** A real PNG padded with zeros to [size] bytes, so that a preview can still be drawn. */
    private fun photo(size: Long): File {
        val file = File(folder.root, "photo${++photoCount}.png")
        RandomAccessFile(file, "rw").use {
            it.write(Base64.decode(PNG, Base64.DEFAULT))
            // setLength fixes the file at exactly size bytes, which the boundary checks depend on.
            it.setLength(size)
        }
        return file
    }

    private fun info(id: Int) = KycPhotoInfo("server$id.jpg", id)

    /**
     * Every call succeeds and clears the photo's progress flag; only setPhoto changes any state.
     */
    private class FakePhotoInteractor : IKycPhotoInteractor {
        // Read through isInitState each time, so a test can flip it mid-way.
        var initState = true
        // Returned when a screen is set up, as the photos already on the server.
        var list = KycPhotoInfoList()
        var uploaded = 0

        override suspend fun deletePhoto(photo: KycPhoto) = KycBaseResult<Unit>().also { photo.progress = false }
        override suspend fun getPhoto(photo: KycPhoto) = KycBaseResult<Unit>().also { photo.progress = false }
        override suspend fun setPhoto(photo: KycPhoto) = KycBaseResult<Unit>().also {
            photo.progress = false
            // Pre-increment: the first upload gets id 1, so uploaded doubles as the count of
            // uploads.
            photo.id = ++uploaded
        }
        override suspend fun getPhotoInfoListPhotos() = KycBaseResult(list)
        override fun saveKycIdentityToCache(kycIdentity: KycIdentity) {}
        override fun saveKycAddressPhotoToCache(addressPhoto: ArrayList<KycPhoto>) {}
        override fun isInitState() = initState
    }

    /** Keeps a copy of each picked file, as the app's storage does before the size check. */
    private class CopyingStorage(private val dir: File) : IKycPhotoStorage {
        private var count = 0
        /**
         * A counter prefix gives each copy its own file even when the same name is written twice.
         * With a null stream nothing is written, but the file is still returned.
         */
        override fun writePhotoToStorage(name: String, bytesStream: InputStream?, withProcessing: Boolean): File? {
            val file = File(dir, "${++count}$name")
            bytesStream?.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        }
        /**
         * The remaining members do nothing: no photo counts as already stored, and no preview
         * comes from storage.
         */
        override fun preparePhotos(photoInfoList: KycPhotoInfoList) {}
        override fun getFullQualityPhoto(name: String): File? = null
        override fun getLowQualityPhoto(name: String): File? = null
        override fun getPhotoSize(name: String) = ""
        override fun photoIsExist(name: String) = false
        override fun deleteFullQualityPhoto(name: String) {}
        override fun deleteLowQualityPhoto(name: String) {}
        override fun createLowQualityPhoto(name: String): File? = null
    }

    private companion object {
        /**
         * Base64 text that photo() decodes and writes at the start of every file.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
    }
}
