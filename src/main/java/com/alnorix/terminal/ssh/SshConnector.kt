package com.alnorix.terminal.ssh

import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchChangedHostKeyException
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.JSchUnknownHostKeyException
import com.jcraft.jsch.Proxy
import com.jcraft.jsch.ProxyHTTP
import com.jcraft.jsch.ProxySOCKS5
import com.jcraft.jsch.Session
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.HostRepository
import com.alnorix.terminal.data.IdentityRepository
import com.alnorix.terminal.data.KeyRepository
import com.alnorix.terminal.data.KnownHostRepository
import com.alnorix.terminal.data.ProxyConfig
import com.alnorix.terminal.data.ProxyType
import com.alnorix.terminal.data.SecretCipher
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.collections.ArrayDeque

/**
 * Opens authenticated JSch sessions from stored [Host] records. Anything that
 * needs to ask the human something — a host-key decision, a password, an MFA
 * challenge — goes through [prompts]; this class never calls into the UI.
 */
class SshConnector(
  private val hosts: HostRepository,
  private val identities: IdentityRepository,
  private val keys: KeyRepository,
  private val knownHosts: KnownHostRepository,
  private val secrets: SecretCipher,
  private val prompts: PromptBroker,
) {
  /** Credentials already resolved against the host's shared identity. */
  private class Credentials(
    val username: String,
    val encryptedPassword: String?,
    val keyId: String?,
    /** Persists a password remembered during [InteractiveUserInfo]. */
    val savePassword: (encrypted: String) -> Unit,
  )

  /** Where the credentials of [host] live: its shared identity, else the host itself. */
  private fun resolveCredentials(host: Host): Credentials {
    val identity = identities.get(host.identityId)
    val credentials = if (identity != null) {
      Credentials(
        username = identity.username.ifBlank { host.username },
        encryptedPassword = identity.encryptedPassword,
        keyId = identity.keyId ?: host.keyId,
        savePassword = { encrypted ->
          identities.get(identity.id)?.let { identities.save(it.copy(encryptedPassword = encrypted)) }
        },
      )
    } else {
      Credentials(
        username = host.username,
        encryptedPassword = host.encryptedPassword,
        keyId = host.keyId,
        savePassword = { encrypted ->
          hosts.get(host.id)?.let { hosts.save(it.copy(encryptedPassword = encrypted)) }
        },
      )
    }
    /**
     * A missing username fails before any socket is opened.
     */
    if (credentials.username.isBlank()) throw IOException("No username set for ${host.displayName}")
    return credentials
  }

  /**
   * Connects to [host] — through any jump chain it declares — and returns
   * [connection]. Blocking; call from a background thread. [status] reports
   * human-readable progress, and every hop's prompts are attributed to [owner].
   *
   * If [connection] gets cancelled while connecting, this throws
   * [ConnectionCancelledException]. Other failures are translated to messages
   * a person can act on.
   */
  fun connect(
    host: Host,
    owner: Any,
    status: (String) -> Unit,
    connection: SshConnection = SshConnection(host),
  ): SshConnection {
    val chain = resolveJumpChain(host)
    try {
      var previous: Host? = null
      for (hop in chain) {
        // Cancellation is checked between hops. A hop that is already connecting is stopped
        // through the session added to the connection.
        if (connection.isCancelled) throw ConnectionCancelledException()
        status(
          when (previous) {
            null -> "Connecting to ${hop.address}…"
            else -> "Connecting to ${hop.address} via ${previous.address}…"
          },
        )
        val credentials = resolveCredentials(hop)
        val userInfo = InteractiveUserInfo(hop, credentials, owner, status)
        val session = createSession(hop, credentials, owner, userInfo)
        val hopProxy = hop.proxy
        when {
          // Every hop after the first is tunnelled through the connection's session, so only the
          // first hop can use its own configured proxy. A later hop's proxy setting is ignored.
          previous != null -> session.setProxy(JumpHostProxy(connection.session))
          hopProxy != null -> {
            status("Using ${hopProxy.type} proxy ${hopProxy.hostname}:${hopProxy.port}")
            session.setProxy(createProxy(hopProxy))
          }
        }
        // The session is added before it connects, so a cancel during the handshake can reach it,
        // and the disconnect in the catch closes it along with the earlier hops.
        connection.add(session)
        session.connect(CONNECT_TIMEOUT_MS)
        // The password is persisted only after the server accepted it, so a rejected password is
        // never stored.
        userInfo.passwordToRemember?.let { credentials.savePassword(secrets.encryptString(it)) }
        status("Connected to ${hop.address} (${session.serverVersion})")
        previous = hop
      }
      // The host is marked connected only after every hop has succeeded.
      hosts.markConnected(host.id)
      return connection
    } catch (e: Exception) {
      val cancelled = connection.isCancelled
      connection.disconnect()
      // A cancel usually surfaces as some JSch or socket error from the interrupted connect. It is
      // reported as a cancel rather than translated.
      if (cancelled && e !is ConnectionCancelledException) throw ConnectionCancelledException()
      throw translate(e)
    }
  }

  private fun createProxy(config: ProxyConfig): Proxy {
    val password = config.encryptedPassword?.let(secrets::decryptString)
    return when (config.type) {
      ProxyType.SOCKS5 -> ProxySOCKS5(config.hostname, config.port).apply {
        // With a username set and no stored password, an empty password is sent.
        if (config.username.isNotEmpty()) setUserPasswd(config.username, password.orEmpty())
      }
      ProxyType.HTTP -> ProxyHTTP(config.hostname, config.port).apply {
        if (config.username.isNotEmpty()) setUserPasswd(config.username, password.orEmpty())
      }
    }
  }

  /**
   * Follows the jump host of [host], its jump host and so on until a host with
   * no jump, and returns the chain in the order the sessions are opened in:
   * the first hop first, [host] last. Fails on loops and overly long chains.
   */
  private fun resolveJumpChain(host: Host): List<Host> {
    val chain = ArrayDeque<Host>() // addFirst puts each jump host before the hosts it leads to
    var current: Host? = host
    while (current != null) {
      val next = current
      // Loops are detected by id, so A→B→A fails here instead of looping forever.
      if (chain.any { it.id == next.id }) throw IOException("Jump host loop detected at ${next.displayName}")
      // The check runs before adding, so the longest chain allowed is the target plus
      // MAX_JUMP_HOSTS jump hosts, which is 9 hosts in all.
      if (chain.size > MAX_JUMP_HOSTS) throw IOException("Too many jump hosts")
      chain.addFirst(next)
      val jumpId = next.jumpHostId ?: break
      // A jump host that was deleted fails this connect with a readable message.
      current = hosts.get(jumpId) ?: throw IOException("Jump host of ${next.displayName} no longer exists")
    }
    return chain
  }

  private fun createSession(host: Host, credentials: Credentials, owner: Any, userInfo: InteractiveUserInfo): Session {
    val jsch = JSch()
    jsch.setHostKeyRepository(KnownHostsVerifier(knownHosts, prompts, owner))

    // Each hop gets its own JSch, so only the key of this hop's credentials is offered.
    keys.get(credentials.keyId)?.let { key ->
      val privateKey = secrets.decrypt(key.encryptedPrivateKey)
      val passphrase = key.encryptedPassphrase?.let(secrets::decrypt)
      jsch.addIdentity(key.name, privateKey, null, passphrase)
    }

    val session = jsch.getSession(credentials.username, host.hostname, host.port)
    session.userInfo = userInfo
    session.setConfig("StrictHostKeyChecking", "yes") // unknown keys are decided via the broker
    session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password")
    if (host.compression) {
      session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none")
      session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none")
      session.setConfig("compression_level", "6")
    }
    if (host.keepAliveSeconds > 0) {
      // The interval is in seconds, converted to milliseconds: 30 gives 30000. With a count of 3,
      // about 90 s of unanswered keepalives drops the session.
      session.serverAliveInterval = host.keepAliveSeconds * 1000
      session.serverAliveCountMax = 3
    }
    return session
  }

  private fun translate(e: Exception): Exception {
    // This is the first non-JSch throwable in the cause chain, usually the socket error JSch
    // wrapped. If there is none, it is e itself.
    val cause = generateSequence<Throwable>(e) { it.cause }.firstOrNull { it !is JSchException } ?: e
    if (e is ConnectionCancelledException) return e
    val message = when {
      // Host-key and auth-cancel checks come before the socket-cause checks, so those messages win
      // even when a socket error is also in the chain.
      e is JSchUnknownHostKeyException -> "Host key was not trusted"
      e is JSchChangedHostKeyException -> "Host key changed — connection refused"
      e.message?.startsWith("Auth cancel") == true -> "Authentication cancelled"
      cause is UnknownHostException -> "Unknown host: ${cause.message}"
      cause is ConnectException -> "Connection refused: ${cause.message}"
      cause is NoRouteToHostException -> "No route to host"
      cause is SocketTimeoutException -> "Connection timed out"
      e.message == "Auth fail" -> "Authentication failed"
      e.message?.startsWith("Auth fail") == true -> "Authentication failed"
      e.message == "timeout: socket is not established" -> "Connection timed out"
      else -> e.message ?: e.javaClass.simpleName
    }
    return IOException(message, e)
  }

  /**
   * Answers JSch's auth callbacks. A saved password is tried once, silently;
   * after a rejection the human is asked instead, and a password they choose to
   * remember is written back through [Credentials.savePassword] on success.
   */
  private inner class InteractiveUserInfo(
    private val host: Host,
    credentials: Credentials,
    private val owner: Any,
    private val status: (String) -> Unit,
  ) : UserInfo, UIKeyboardInteractive {
    /**
     * A saved password that fails to decrypt is treated as absent, and the user is asked instead.
     */
    private var savedPassword: String? = credentials.encryptedPassword?.let {
      runCatching { secrets.decryptString(it) }.getOrNull()
    }
    private var triedSavedPassword = false
    private var password: String? = null
    private var passphrase: String? = null

    /** The password worth persisting: chosen by the user, not replayed from storage. */
    var passwordToRemember: String? = null
      private set

    override fun getPassword(): String? = password
    override fun getPassphrase(): String? = passphrase

    override fun promptPassword(message: String): Boolean {
      password = nextPassword(message) ?: return false
      return true
    }

    override fun promptPassphrase(message: String): Boolean {
      val answer = prompts.askSecret(owner, "Key passphrase", message, "Passphrase", offerRemember = false)
        ?: return false
      passphrase = answer.value
      return true
    }

    override fun promptYesNo(message: String): Boolean =
      prompts.confirm(owner, host.address, message, "Yes", "No")

    override fun showMessage(message: String) = status(message.trimEnd())

    override fun promptKeyboardInteractive(
      destination: String,
      name: String,
      instruction: String,
      prompt: Array<String>,
      echo: BooleanArray,
    ): Array<String>? {
      // A round with no prompts gets an empty answer without asking the user.
      if (prompt.isEmpty()) return emptyArray()
      // A single hidden prompt mentioning a password goes through the password path, so the saved
      // password is tried for keyboard-interactive too.
      if (prompt.size == 1 && !echo[0] && prompt[0].contains("password", ignoreCase = true)) {
        return nextPassword(prompt[0].trim())?.let { arrayOf(it) }
      }
      val fields = prompt.indices.map { PromptField(prompt[it].trim(), echo[it]) }
      return prompts.keyboardInteractive(owner, name.ifBlank { destination }, instruction, fields)
        ?.toTypedArray()
    }

    /**
     * The saved password is handed out at most once. Any later request means the server rejected
     * the previous answer.
     */
    private fun nextPassword(message: String): String? {
      savedPassword?.let {
        savedPassword = null
        triedSavedPassword = true
        return it
      }
      // The note about the rejected saved password appears only on the first prompt after it. The
      // flag is reset right after.
      val text = if (triedSavedPassword) "The saved password was not accepted.\n$message" else message
      triedSavedPassword = false
      val answer = prompts.askSecret(owner, host.address, text, "Password", offerRemember = true) ?: return null
      // A later prompt that is not marked remember clears an earlier choice, so only the last
      // typed password can be saved.
      passwordToRemember = if (answer.remember) answer.value else null
      return answer.value
    }
  }

  private companion object {
    const val CONNECT_TIMEOUT_MS = 20_000
    const val MAX_JUMP_HOSTS = 8
  }
}
