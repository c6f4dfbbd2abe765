package evvirel.archerytimer.desktop.discovery

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Thin JNA layer over Windows' native DNS-SD client (`dnsapi.dll` service APIs,
 * `windns.h`).
 */
internal object WindowsDnsApi {
  /** Free type for `DnsFree` on a record list. */
  const val DNS_FREE_RECORD_LIST = 1

  /**
   * Returned by the browse, resolve and register calls when the request was accepted; the outcome
   * then arrives through the callback.
   */
  const val DNS_REQUEST_PENDING = 9506
  const val ERROR_SUCCESS = 0

  const val ERROR_CANCELLED = 1223

  /** QUERY_REQUEST_VERSION1 for DNS_SERVICE_BROWSE/RESOLVE/REGISTER_REQUEST. */
  const val DNS_QUERY_REQUEST_VERSION1 = 1

  /** DNS record type PTR. */
  const val DNS_TYPE_PTR: Short = 12

  /**
   * A callback object must stay strongly reachable until native code stops calling it, or the
   * collected JNA stub may still be invoked.
   */
  fun interface BrowseCallback : StdCallLibrary.StdCallCallback {
    fun invoke(status: Int, context: Pointer?, records: Pointer?)
  }

  fun interface InstanceCallback : StdCallLibrary.StdCallCallback {
    fun invoke(status: Int, context: Pointer?, instance: Pointer?)
  }

  /**
   * Field order must match the native struct layout, because JNA lays out fields in the listed
   * order rather than declaration order.
   */
  @Structure.FieldOrder("Version", "InterfaceIndex", "QueryName", "pBrowseCallback", "pQueryContext")
  class BrowseRequest : Structure() {
    @JvmField var Version: Int = DNS_QUERY_REQUEST_VERSION1
    @JvmField var InterfaceIndex: Int = 0
    @JvmField var QueryName: Pointer? = null
    @JvmField var pBrowseCallback: BrowseCallback? = null
    @JvmField var pQueryContext: Pointer? = null
  }

  @Structure.FieldOrder("Version", "InterfaceIndex", "QueryName", "pResolveCompletionCallback", "pQueryContext")
  class ResolveRequest : Structure() {
    @JvmField var Version: Int = DNS_QUERY_REQUEST_VERSION1
    @JvmField var InterfaceIndex: Int = 0
    @JvmField var QueryName: Pointer? = null
    @JvmField var pResolveCompletionCallback: InstanceCallback? = null
    @JvmField var pQueryContext: Pointer? = null
  }

  /** windns.h `DNS_SERVICE_REGISTER_REQUEST`. */
  @Structure.FieldOrder("Version", "InterfaceIndex", "pServiceInstance", "pRegisterCompletionCallback",
    "pQueryContext", "hCredentials", "unicastEnabled")
  class RegisterRequest : Structure() {
    @JvmField var Version: Int = DNS_QUERY_REQUEST_VERSION1
    @JvmField var InterfaceIndex: Int = 0
    @JvmField var pServiceInstance: Pointer? = null
    @JvmField var pRegisterCompletionCallback: InstanceCallback? = null
    @JvmField var pQueryContext: Pointer? = null
    @JvmField var hCredentials: Pointer? = null
    @JvmField var unicastEnabled: Int = 0 // BOOL
  }

  /** windns.h `DNS_SERVICE_INSTANCE`. Used for both constructing a registrable
   * instance (`DnsServiceConstructInstance`) and reading one from resolve results.
   * Properties are read via [properties]. */
  @Structure.FieldOrder("pszInstanceName", "pszHostName", "ip4Address", "ip6Address", "wPort", "wPriority",
    "wWeight", "dwPropertyCount", "keys", "values", "dwInterfaceIndex")
  /**
   * With a pointer, the fields are read from native memory at once; without one, JNA allocates
   * fresh memory for building a struct to pass in.
   */
  class ServiceInstance(pointer: Pointer? = null) : Structure(pointer) {
    @JvmField var pszInstanceName: Pointer? = null
    @JvmField var pszHostName: Pointer? = null
    @JvmField var ip4Address: Pointer? = null
    @JvmField var ip6Address: Pointer? = null
    @JvmField var wPort: Short = 0
    @JvmField var wPriority: Short = 0
    @JvmField var wWeight: Short = 0
    @JvmField var dwPropertyCount: Int = 0
    @JvmField var keys: Pointer? = null
    @JvmField var values: Pointer? = null
    @JvmField var dwInterfaceIndex: Int = 0
    init { if (pointer != null) read() }
  }

  /** windns.h `DNS_RECORD_HEAD` — the fixed-size prefix of `DNS_RECORD`, used to walk
   * browse results' record chain without needing the full `DNS_RECORD` union layout. */
  @Structure.FieldOrder("pNext", "pName", "wType", "wDataLength", "Flags", "dwTtl", "dwReserved", "pDataFirst")
  class RecordHead(pointer: Pointer? = null) : Structure(pointer) {
    @JvmField var pNext: Pointer? = null
    @JvmField var pName: Pointer? = null
    @JvmField var wType: Short = 0
    @JvmField var wDataLength: Short = 0
    @JvmField var Flags: Int = 0
    @JvmField var dwTtl: Int = 0
    @JvmField var dwReserved: Int = 0
    /**
     * For a PTR record, this first slot holds the target name pointer.
     */
    @JvmField var pDataFirst: Pointer? = null // start of the record's data union
    init { if (pointer != null) read() }
  }

  interface DnsApi : StdCallLibrary {
    fun DnsServiceBrowse(request: BrowseRequest, cancel: Pointer): Int
    fun DnsServiceBrowseCancel(cancel: Pointer): Int
    fun DnsServiceResolve(request: ResolveRequest, cancel: Pointer): Int
    fun DnsServiceResolveCancel(cancel: Pointer): Int
    fun DnsServiceConstructInstance(
      serviceName: WString, hostName: WString,
      ip4: Pointer?, ip6: Pointer?, port: Short, priority: Short, weight: Short,
      propertiesCount: Int, keys: Pointer?, values: Pointer?,
    ): Pointer?
    fun DnsServiceFreeInstance(instance: Pointer?)
    fun DnsServiceRegister(request: RegisterRequest, cancel: Pointer?): Int
    fun DnsServiceDeRegister(request: RegisterRequest, cancel: Pointer?): Int
    fun DnsServiceRegisterCancel(cancel: Pointer): Int
    fun DnsFree(data: Pointer?, freeType: Int)
  }

  /**
   * Loading alone does not check exports, because JNA binds each function on its first call; check
   * isAvailable before use.
   */
  val api: DnsApi by lazy { Native.load("dnsapi", DnsApi::class.java) }

  /** Probed once: whether dnsapi exports the DNS-SD service functions used here. */
  val isAvailable: Boolean by lazy {
    // Throwable is caught so that a missing library and an absent export both yield false.
    try {
      val lib = NativeLibrary.getInstance("dnsapi")
      listOf(
        "DnsServiceBrowse", "DnsServiceResolve", "DnsServiceRegister",
        "DnsServiceDeRegister", "DnsServiceConstructInstance", "DnsServiceFreeInstance",
      ).forEach { lib.getFunction(it) }
      true
    } catch (_: Throwable) {
      false
    }
  }

  /** A pointer-sized, zeroed allocation the API writes the cancel handle into. */
  fun cancelHandle(): Memory = Memory(Native.POINTER_SIZE.toLong()).also { it.clear() }

  /** Allocates a null-terminated UTF-16 string in native memory. */
  fun wide(text: String): Memory = Memory((text.length + 1L) * Native.WCHAR_SIZE).also {
    // The extra slot holds the terminator, so "abc" takes (3 + 1) * 2 = 8 bytes when WCHAR_SIZE is
    // 2.
    it.setWideString(0, text)
  }

  /** Reads a UTF-16 null-terminated string out of a borrowed pointer. */
  fun Pointer?.wideString(): String? = this?.getWideString(0)

  /**
   * Unreadable addresses are skipped rather than thrown, and an all-zero IPv6 address is treated
   * as absent.
   */
  fun ServiceInstance.addresses(): List<InetAddress> = buildList {
    ip4Address?.let {
      runCatching { add(InetAddress.getByAddress(it.getByteArray(0, 4))) }
    }
    ip6Address?.let {
      runCatching {
        val raw = it.getByteArray(0, 16)
        // Attach the instance's interface index as scope id when it is known.
        val scope = if (dwInterfaceIndex > 0) dwInterfaceIndex else 0
        val v6 = Inet6Address.getByAddress(null, raw, scope)
        if (raw.any { b -> b != 0.toByte() }) add(v6)
      }
    }
  }

  /**
   * The count is clamped to 0..64, so a negative count gives an empty map. Null keys are skipped,
   * and a repeated key keeps its first position but its last value.
   */
  fun ServiceInstance.properties(): Map<String, ByteArray?> {
    val keyArray = keys ?: return emptyMap()
    val out = LinkedHashMap<String, ByteArray?>()
    for (i in 0 until dwPropertyCount.coerceIn(0, 64)) {
      val key = keyArray.getPointer(i * Native.POINTER_SIZE.toLong()).wideString() ?: continue
      // A missing values array or a null entry maps the key to null.
      val value = values?.getPointer(i * Native.POINTER_SIZE.toLong())?.wideString()
      // Property values are returned as UTF-8 bytes.
      out[key] = value?.encodeToByteArray()
    }
    return out
  }
}
