package expo.modules.geomonitoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * GeoGeofenceReceiver - BroadcastReceiver que recebe as transições (Entrar/Sair) de geofence,
 * extrai os IDs dos geofences disparados e chama GeoMonitoringService.recordNativeGeofenceTrigger
 * para cada um.
 */
class GeoGeofenceReceiver : BroadcastReceiver() {
  /**
   * Tempo máximo, em milissegundos, antes de o PendingResult assíncrono ser finalizado à força.
   */
  private companion object {
    /**
     * This is kept below the roughly 10-second limit Android allows a goAsync broadcast.
     */
    private const val PENDING_RESULT_TIMEOUT_MILLIS = 9_000L
  }

  override fun onReceive(context: Context, intent: Intent) {
    // goAsync keeps the broadcast alive after onReceive returns. Every path must end by calling
    // finish exactly once.
    val result: PendingResult = goAsync()

    // Garante que o PendingResult seja finalizado uma única vez.
    val completed = AtomicBoolean(false)
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Finalização de segurança caso os registros não terminem dentro do tempo limite.
     */
    val timeoutRunnable = Runnable {
      // Whichever of the timeout or the normal completion wins compareAndSet calls finish. The
      // other does nothing.
      if (completed.compareAndSet(false, true)) {
        result.finish()
      }
    }
    mainHandler.postDelayed(timeoutRunnable, PENDING_RESULT_TIMEOUT_MILLIS)

    fun finishOnce() {
      // Cancela o timeout e finaliza o PendingResult, se ainda não foi finalizado.
      if (completed.compareAndSet(false, true)) {
        mainHandler.removeCallbacks(timeoutRunnable)
        result.finish()
      }
    }

    /**
     * GeofencingEvent.fromIntent — extrai transição/IDs do Intent (null = intent inválido)
     */
    val event = GeofencingEvent.fromIntent(intent)
    if (event == null) {
      finishOnce()
      return
    }

    /**
     * hasError — o evento de geofencing veio com erro
     */
    if (event.hasError()) {
      finishOnce()
      return
    }

    // A null list is treated as empty, so the broadcast finishes at once.
    val triggeringGeofences = event.triggeringGeofences ?: emptyList()
    val geofenceIds = triggeringGeofences.map { it.requestId }
    if (geofenceIds.isEmpty()) {
      finishOnce()
      return
    }

    val geoService = GeoMonitoringService(context)
    // There is one count per ID. Each ID decrements once, whether it is recorded, skipped or
    // fails. With 3 IDs, the third decrement finishes the broadcast.
    val remaining =
            AtomicInteger(geofenceIds.size)
    /**
     * Após todas as chamadas a recordNativeGeofenceTrigger serem concluídas,
     * o PendingResult é finalizado para liberar o broadcast receiver.
     */
    val interpretedFinishAction: () -> Unit = {
      if (remaining.decrementAndGet() == 0) {
        finishOnce()
      }
    }

    for (geofenceId in geofenceIds) {
      try {
        // Transitions other than enter or exit record nothing but still count as done.
        when (event.geofenceTransition) {
          Geofence.GEOFENCE_TRANSITION_ENTER -> {
            geoService.recordNativeGeofenceTrigger(
                    "geofenceEnter:$geofenceId",
                    interpretedFinishAction,
            )
          }
          Geofence.GEOFENCE_TRANSITION_EXIT -> {
            geoService.recordNativeGeofenceTrigger(
                    "geofenceExit:$geofenceId",
                    interpretedFinishAction,
            )
          }
          else -> interpretedFinishAction()
        }
      } catch (_: Exception) {
        // Em caso de falha, conta o geofence como concluído para não bloquear a finalização.
        interpretedFinishAction()
      }
    }
  }
}
