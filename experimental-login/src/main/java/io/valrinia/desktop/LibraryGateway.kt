/*
 * Signs in to Minecraft with a Microsoft device code through the minecraftauth library. It then
 * swaps the Microsoft token for a Minecraft token, checks the store entitlements and reads the
 * profile, and returns the session built by verifiedExperimentalSession. The caller's checkpoint
 * runs between network steps and before each error is mapped, so a cancel wins over any mapped
 * failure. The stage variable records progress, so an unexpected exception maps to MICROSOFT
 * before the Minecraft login and to INVALID after it.
 */
package io.valrinia.desktop

import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.raphimc.minecraftauth.MinecraftAuth
import net.raphimc.minecraftauth.java.JavaAuthManager
import net.raphimc.minecraftauth.java.exception.MinecraftProfileNotFoundException
import net.raphimc.minecraftauth.java.exception.MinecraftServicesRequestException
import net.raphimc.minecraftauth.msa.model.MsaApplicationConfig
import net.raphimc.minecraftauth.msa.service.impl.DeviceCodeMsaAuthService
import net.raphimc.minecraftauth.xbl.exception.XblRequestException

internal class LibraryGateway : ExperimentalGateway {
    override fun authenticate(
        onCode: (DevicePrompt) -> Unit,
        checkpoint: () -> Unit,
    ): MinecraftSession {
        // One client with a 20-second read timeout serves the device-code flow, the Minecraft
        // login and the entitlements request.
        val http = MinecraftAuth.createHttpClient("NokiClient/0.2.1 experimental").setReadTimeout(20_000)
        val builder = JavaAuthManager.create(http)
        var stage = "Microsoft"
        try {
            checkpoint()
            val config = MsaApplicationConfig("00000000402b5328", "service::user.auth.xboxlive.com::MBI_SSL")
            val msaService = DeviceCodeMsaAuthService(http, config, { code ->
                val now = Instant.now()
                // The shown code never stays valid for more than five minutes.
                val maximumExpiry = now.plusSeconds(300)
                // For example, if the service allows fifteen minutes, expiresAt is now plus 300 s;
                // if it allows two minutes, that earlier time is kept.
                val expiresAt = minOf(Instant.ofEpochMilli(code.expireTimeMs), maximumExpiry)
                // A failed require throws IllegalArgumentException, which the final catch maps to
                // MICROSOFT because stage has not yet changed.
                require(expiresAt.isAfter(now) && code.intervalMs in 1_000..30_000)
                checkpoint()
                onCode(DevicePrompt(code.userCode, URI(code.verificationUri), expiresAt))
            }, 300_000)
            val microsoft = msaService.acquireToken()
            checkpoint()
            val manager = builder.login(microsoft)
            stage = "Minecraft"
            val token = manager.minecraftToken.upToDate
            checkpoint()
            stage = "Licencia"
            val response = http.get("https://api.minecraftservices.com/entitlements/mcstore")
                .setHeader("Authorization", token.authorizationHeader).execute()
            // A non-2xx status is turned into this exception so that the status mapping below
            // decides the problem.
            if (response.statusCode !in 200..299) throw MinecraftServicesRequestException(response, "entitlements", response.statusMessage)
            // If "items" or a "name" is missing, the !! throws NullPointerException, which maps to
            // INVALID because stage is "Licencia".
            val entitlements = Json.parseToJsonElement(response.contentAsString).jsonObject["items"]!!.jsonArray
                .map { it.jsonObject["name"]!!.jsonPrimitive.content }.toSet()
            checkpoint()
            // Either entitlement name is enough; the LoginFailure thrown here passes through the
            // catch below unchanged.
            if (entitlements.none { it == "game_minecraft" || it == "product_minecraft" }) {
                throw LoginFailure(LoginProblem.NO_JAVA)
            }
            stage = "Perfil"
            val profile = manager.minecraftProfile.upToDate
            checkpoint()
            return verifiedExperimentalSession(
                items = entitlements,
                id = profile.id.toString().replace("-", ""),
                name = profile.name,
                token = token.token,
                expiresAt = Instant.ofEpochMilli(token.expireTimeMs),
            )
        } catch (cause: CancellationException) {
            // CancellationException is an Exception, so this clause must come before the final
            // catch or a cancel would turn into a login error.
            throw cause
        } catch (cause: LoginFailure) {
            throw cause
        } catch (cause: XblRequestException) {
            checkpoint()
            // Two specific Xbox error codes get their own problems; any other Xbox error is
            // FORBIDDEN.
            throw LoginFailure(when (cause.errorCode) {
                2148916233L -> LoginProblem.XBOX_PROFILE
                2148916238L -> LoginProblem.FAMILY
                else -> LoginProblem.FORBIDDEN
            })
        } catch (_: MinecraftProfileNotFoundException) {
            throw LoginFailure(LoginProblem.NO_PROFILE)
        } catch (cause: MinecraftServicesRequestException) {
            checkpoint()
            throw LoginFailure(when (cause.response.statusCode) {
                403 -> LoginProblem.FORBIDDEN
                401 -> LoginProblem.EXPIRED
                // For example, 429 or 503 gives SERVICE, while 404 falls through to INVALID.
                429, in 500..599 -> LoginProblem.SERVICE
                else -> LoginProblem.INVALID
            })
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that the caught exception cleared, then reports the
            // interrupt as a cancel.
            Thread.currentThread().interrupt()
            throw CancellationException()
        } catch (_: Exception) {
            checkpoint()
            throw LoginFailure(if (stage == "Microsoft") LoginProblem.MICROSOFT else LoginProblem.INVALID)
        }
    }
}
