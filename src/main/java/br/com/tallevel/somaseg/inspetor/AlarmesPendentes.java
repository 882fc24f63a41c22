package br.com.tallevel.somaseg.inspetor;

/**
 * Plain data holder for one pending alarm, with public fields filled directly.
 */
public class AlarmesPendentes
{
    public int idFilaInspecao, idConta;
    public boolean aceito, acionamentoUrgente;
    public String nomeConta, nomeEvento, distancia, endereco;

    /**
     * Has a return type, so it is a method and not a constructor; fields keep Java defaults until
     * it is called.
     */
    public void AlarmesPendentes() {
        nomeConta = "";
        idConta = 0;
        nomeEvento = "";
        distancia = "0 KM";
        aceito = false;
        idFilaInspecao = 0;
        endereco = "";
        acionamentoUrgente = false;
    }
}
