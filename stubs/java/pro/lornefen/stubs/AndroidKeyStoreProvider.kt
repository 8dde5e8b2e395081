// Stand-in for the device's AndroidKeyStore (stubs/): Robolectric has none, so EncryptedTokenStore's MasterKey
// and EncryptedSharedPreferences fail with "AndroidKeyStore not found". This software JCA provider of that name
// keeps AES keys in memory: a KeyStore of type "AndroidKeyStore" and an AES KeyGenerator that accepts android's
// KeyGenParameterSpec (read by reflection, since the spec is loaded inside Robolectric's sandbox).
// The build registers it for every test JVM (surefire listener AndroidKeyStoreListener, see pom.xml).
package pro.lornefen.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

object AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore") {
    internal val storedKeys = ConcurrentHashMap<String, Key>()

    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }
}

class MemoryKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.storedKeys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
    override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        fun read(getter: String) = runCatching { params.javaClass.getMethod(getter).invoke(params) }.getOrNull()
        alias = read("getKeystoreAlias") as String?
        (read("getKeySize") as Int?)?.takeIf { it > 0 }?.let { bits = it }
        engineInit(random)
    }

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        alias?.let { AndroidKeyStoreProvider.storedKeys[it] = key }
        return key
    }
}

/** Surefire listener (pom.xml) that registers the provider before any test, and so before any Application. */
class AndroidKeyStoreListener : RunListener() {
    init { AndroidKeyStoreProvider.install() }
    override fun testRunStarted(description: Description?) = AndroidKeyStoreProvider.install()
}
