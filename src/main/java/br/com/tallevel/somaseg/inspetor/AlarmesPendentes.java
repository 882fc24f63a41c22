/*
 * Plain data holder for one pending alarm, with public fields. The constructor gives empty text,
 * zero ids, false flags and a distance of "0 KM", so no field starts null.
 */
package br.com.tallevel.somaseg.inspetor;

public class AlarmesPendentes
{
    public int idFilaInspecao, idConta;
    public boolean aceito, acionamentoUrgente;
    public String nomeConta, nomeEvento, distancia, endereco;

    public AlarmesPendentes() {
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
