/*
 * Tests for the main screen after login. They cover status labels that follow the server, logout
 * from the central, returning the unit to free, the unavailable and logout dialogs with their
 * password checks, pushes with the app in front and in the background, the about dialog, the
 * permission, battery and notification warnings, and moving a session saved in the old preferences
 * format. Changes made on the server show only when the screen is brought back with voltar or when
 * a push arrives, so each server step is followed by one of those.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends TesteDoApp {

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private static boolean visivel(MainActivity principal, int id) {
        return principal.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void statusDaUnidadeVemDoServidor() throws Exception {
        MainActivity principal = logar();
        assertTrue(visivel(principal, R.id.text_livre));

        anfitriao.central("acionar", "unidade", "11", "conta", "501");
        // The dispatch made on the server shows only once the screen is brought back with voltar.
        anfitriao.voltar(principal);
        assertTrue(visivel(principal, R.id.text_acionada));
        assertFalse(visivel(principal, R.id.text_livre));

        // With the server stopped, the next status query shows the error toast and the unavailable
        // label.
        anfitriao.servidor.parar();
        anfitriao.voltar(principal);
        assertEquals("Erro ao enviar solicitação, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertTrue(visivel(principal, R.id.text_indisponivel));
    }

    @Test
    public void unidadeDesligadaPelaCentralSaiDoApp() throws Exception {
        MainActivity principal = logar();
        // After a logout from the central, returning to the screen ends the session, stops
        // GpsService and opens the login screen.
        anfitriao.central("logout", "unidade", "11");

        anfitriao.voltar(principal);

        assertEquals(0, preferencias().getInt("logado", 1));
        assertEquals("LoginActivity", proximaTela(principal));
        assertTrue(principal.isFinishing());
        assertFalse(anfitriao.servicoAtivo(GpsService.class));
    }

    @Test
    public void livreDevolveAUnidadeAoServico() throws Exception {
        MainActivity principal = logar();
        // Makes the unit unavailable directly on the server, with a password, so that "Livre" has
        // something to undo.
        anfitriao.postar("/acionamento/status", "empresa", "1", "unidade", "11", "status", "IN", "password", "1234",
                "motivo_indisponibilidade", "Oficina", "providencia", "");
        anfitriao.voltar(principal);
        assertTrue(visivel(principal, R.id.text_indisponivel));

        anfitriao.clicar(principal, "Livre");

        assertEquals("Informação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(visivel(principal, R.id.text_livre));
        assertEquals("L", anfitriao.servidor.unidade("11").get("status"));
    }

    @Test
    public void indisponivelPedeMotivoESenha() {
        MainActivity principal = logar();
        anfitriao.clicar(principal, "Indisponível");
        Dialog dialogo = Anfitriao.dialogo();

        // Sending with no reason ticked is refused before any password check.
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        assertEquals("Deve ser selecionado um motivo de indisponibilidade", ShadowToast.getTextOfLatestToast());

        // Ticking oficina and then pneu_furado leaves only the second one ticked, so the reasons
        // act as a single choice.
        dialogo.findViewById(R.id.checkbox_oficina).performClick();
        dialogo.findViewById(R.id.checkbox_pneu_furado).performClick();
        assertFalse(((CheckBox) dialogo.findViewById(R.id.checkbox_oficina)).isChecked());
        // A reason without a password stops at the field error, and nothing is sent.
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        assertEquals("Este campo é obrigatório", ((EditText) dialogo.findViewById(R.id.senha_modal)).getError().toString());

        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("errada");
        // A wrong password reaches the server, and processar() lets its reply arrive; the status
        // stays "L".
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        assertEquals("L", anfitriao.servidor.unidade("11").get("status"));

        // The dialog is reopened and the reason is ticked again, so the next send does not depend
        // on what the last dialog kept.
        anfitriao.clicar(principal, "Indisponível");
        dialogo = Anfitriao.dialogo();
        dialogo.findViewById(R.id.checkbox_pneu_furado).performClick();
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("1234");
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        assertEquals("Informação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(visivel(principal, R.id.text_indisponivel));
        assertEquals("I", anfitriao.servidor.unidade("11").get("status"));
        // The server records the label of the ticked reason.
        assertEquals("Pneu furado", anfitriao.servidor.unidade("11").get("motivoIndisponibilidade"));
    }

    @Test
    public void logoutComSenhaEncerraASessao() {
        MainActivity principal = logar();
        // The wrong password leaves the session alone. The right one also sends the final km,
        // clears the session keys, stops GpsService and opens the login screen.
        anfitriao.clicar(principal, "Logout");
        Dialog dialogo = Anfitriao.dialogo();
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("errada");
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        assertEquals(1, preferencias().getInt("logado", 0));

        anfitriao.clicar(principal, "Logout");
        dialogo = Anfitriao.dialogo();
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("1234");
        ((EditText) dialogo.findViewById(R.id.km_modal)).setText("12400");
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        assertEquals(false, anfitriao.servidor.unidade("11").get("online"));
        assertEquals("12400", anfitriao.servidor.unidade("11").get("km"));
        assertEquals(0, preferencias().getInt("logado", 1));
        assertFalse(preferencias().contains("empresa"));
        assertFalse(anfitriao.servicoAtivo(GpsService.class));
        assertEquals("LoginActivity", proximaTela(principal));
    }

    @Test
    public void logoutPelaCentralComOAppAoFundoNaoAbreOLogin() throws Exception {
        MainActivity principal = logar();
        // With the app in the background, a logout push ends the session and finishes the screen,
        // but opens no login screen.
        anfitriao.sairDoApp();

        anfitriao.push(anfitriao.central("logout", "unidade", "11"));

        assertEquals(0, preferencias().getInt("logado", 1));
        assertTrue(principal.isFinishing());
        assertNull(proximaTela(principal));
    }

    @Test
    public void acionamentoLevaATelaDoAlarmeOuAoTratamentoJaAceito() throws Exception {
        MainActivity principal = logar();

        // A dispatch push with the app in front opens AlarmeActivity at once, sets acionada and
        // finishes the main screen.
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501"));
        assertEquals("AlarmeActivity", proximaTela(principal));
        assertEquals(1, preferencias().getInt("acionada", 0));

        assertTrue(principal.isFinishing());

        // Once the alarm has been accepted, reopening the main screen leads to the treatment
        // screen instead of the alarm.
        preferencias().put("aceitou", 1);
        MainActivity reaberta = anfitriao.abrir(MainActivity.class);
        assertEquals("TratamentoActivityNovo", proximaTela(reaberta));
    }

    @Test
    public void mensagemDaCentralAbreEmDialogo() throws Exception {
        MainActivity principal = logar();
        // With the app in front, a central message opens straight away as a dialog.
        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Ronda extra na Rua XV"));

        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Central informa", titulo(dialogo));
        assertEquals("Ronda extra na Rua XV", mensagem(dialogo));
        apertar(dialogo, Dialog.BUTTON_POSITIVE);

        // In the background, the message waits in messageCentral until the screen comes back, then
        // shows and is cleared.
        anfitriao.sairDoApp();
        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Retorne à base"));
        anfitriao.voltar(principal);
        assertEquals("Retorne à base", mensagem(Anfitriao.dialogo()));
        assertEquals("", preferencias().getString("messageCentral", ""));
    }

    @Test
    public void sobreMostraUnidadeInspetorEVersao() {
        MainActivity principal = logar();
        // The screen title carries the name of the logged-in inspector.
        assertEquals("João da Silva", principal.getTitle().toString());

        // The about dialog takes the unit code and inspector from the session, and the version
        // from the app.
        shadowOf(principal).clickMenuItem(R.id.btnSobre);

        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Cod. Unidade: VTR01", ((TextView) dialogo.findViewById(R.id.codUnidade_modalSobreApp)).getText().toString());
        assertEquals("Insp.: João da Silva", ((TextView) dialogo.findViewById(R.id.inspetor_modalSobreApp)).getText().toString());
        assertEquals("Versão: 7.8", ((TextView) dialogo.findViewById(R.id.versao_modalSobreApp)).getText().toString());
    }

    @Test
    public void avisosDePermissaoBateriaENotificacoes() {
        // Right after login the GPS feedback shows the time of the last update, the notification
        // warning is hidden, and three notification channels exist.
        MainActivity principal = logar();
        assertTrue(visivel(principal, R.id.gps_feedback_enabled));
        assertTrue(((TextView) principal.findViewById(R.id.gps_feedback_enabled_text)).getText().toString()
                .startsWith("Ultima atualização de posição: "));
        assertFalse(visivel(principal, R.id.notification_feedback));
        NotificationManager notificacoes = (NotificationManager) anfitriao.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, notificacoes.getNotificationChannels().size());

        // The battery warning leads through a dialog to the app's details page in system settings.
        principal.findViewById(R.id.battery_feedback).performClick();
        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Bateria", titulo(dialogo));
        apertar(dialogo, Dialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(principal).getNextStartedActivity().getAction());

        // Taking away background location shows the disabled GPS feedback and the location dialog
        // on the next return to the screen.
        shadowOf(anfitriao.app).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        anfitriao.voltar(principal);
        assertTrue(visivel(principal, R.id.gps_feedback_disabled));
        assertEquals("Localização", titulo(Anfitriao.dialogo()));
    }

    @Test
    public void sessaoDoFormatoAntigoContinuaLogada() throws Exception {
        // The unit is first logged in on the server, then a session is written to the old
        // "DataFile" preferences under the key "Logado", spelled with a capital L.
        anfitriao.postar("/acionamento/loginInspetor", "code", "VTR01", "inspetor", "joao", "senha", "1234", "versao", "7.8");
        SharedPreferences antigo = anfitriao.app.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        antigo.edit().putInt("Logado", 1).putString("empresa", "1").putString("unidade", "11").putString("inspetor", "101")
                .putString("nomeInspetor", "João da Silva").putString("codUnidade", "VTR01").commit();

        // Opening the screen moves that session over: it stays logged in, gets logado in the
        // current preferences, and the old key is removed.
        MainActivity principal = anfitriao.abrir(MainActivity.class);

        assertFalse(principal.isFinishing());
        assertEquals("João da Silva", principal.getTitle().toString());
        assertEquals(1, preferencias().getInt("logado", 0));
        assertFalse(antigo.contains("Logado"));
        assertTrue(visivel(principal, R.id.text_livre));
    }
}
