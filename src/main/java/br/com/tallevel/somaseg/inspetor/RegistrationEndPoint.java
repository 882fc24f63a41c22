package br.com.tallevel.somaseg.inspetor;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers this device's FCM token as an SNS platform endpoint and keeps the endpoint's Token and
 * Enabled attributes in step with the current token.
 */
public class RegistrationEndPoint {

    AmazonSNSClient client = null;
    String arnStorage = null;
    String tokenFCM;
    String applicationArn = "arn:aws:sns:us-east-1:000000000000:app/GCM/InspetorAndroid";
    Context context;

    /**
     * An empty or null arn means no endpoint is known yet. A failure here is only logged, so
     * client may stay null and later calls will then throw.
     */
    public RegistrationEndPoint(Context context, String token, String arn) {
        try {
            this.context = context;
            this.tokenFCM = token;
            //ARN vazio é tratado como inexistente
            this.arnStorage = ((arn != null) && (!arn.isEmpty())) ? arn : null;

            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    this.context,
                    "us-east-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );

            credentialsProvider.refresh();
            credentialsProvider.getCachedIdentityId();

            client = new AmazonSNSClient(credentialsProvider);
            Region region = Region.getRegion(Regions.US_EAST_1);
            client.setRegion(region);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Falha ao criar AWS Client");
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /*INICIO - Verifica se o Token retornado é o mesmo cadastrado, se não extrair o token e atualizar *
               Adiciona o endpoint Mobile em uma lista de registros no SNS                             */
    public void registerWithSNS() {
        boolean updateNeeded = false;
        // A null ARN sends the flow to createEndpoint first. The attribute check below then runs
        // against the ARN that was just created.
        boolean createNeeded = (retrieveEndpointArn() == null);
        String endpointArn;

        if (createNeeded) {
            //se nao ha ARN armazenado, é preciso criar um novo endpoint no SNS
            endpointArn = createEndpoint(tokenFCM);
            createNeeded = false;
        } else {
            //recupera o ARN armazenado
            endpointArn = retrieveEndpointArn();
        }

        try {
            GetEndpointAttributesRequest geaReq =
                    new GetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn);

            GetEndpointAttributesResult geaRes =
                    client.getEndpointAttributes(geaReq);

            // SNS can disable an endpoint (for example after delivery failures), so a matching
            // token alone is not enough. Enabled must also read "true".
            updateNeeded = !geaRes.getAttributes().get("Token")
                    .equals(tokenFCM)
                    || !geaRes.getAttributes().get("Enabled")
                    .equalsIgnoreCase("true");

        } catch (NotFoundException nfe) {
            //o endpoint nao existe mais no SNS, entao é re-registrado lá
            createNeeded = true;
        }

        // A re-created endpoint's ARN is stored by createEndpoint, but endpointArn here keeps the
        // stale value, so an update in the same call would target the old ARN.
        if (createNeeded) {
            createEndpoint(tokenFCM);
        }

        if (updateNeeded) {
            // The device token for the endpoint needs to be updated.
            Map<String, String> attribs = new HashMap<String, String>();

            // Writing Token together with Enabled=true both replaces a changed token and
            // re-enables a disabled endpoint in a single request.
            attribs.put("Token", tokenFCM);
            attribs.put("Enabled", "true");
            SetEndpointAttributesRequest saReq =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
            client.setEndpointAttributes(saReq);

        }
    }
    /*FIM - Verifica se o Token retornado é o mesmo cadastrado, se não extrair o token e atualizar */

    /*INICIO - Retorno da extracao do token, cadastro do endPoint e retorno do ARN */
    private String createEndpoint(String token) {
        String endpointArn;
        try {

            CreatePlatformEndpointRequest cpeReq =   new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(applicationArn)
                    .withToken(token);

            CreatePlatformEndpointResult cpeRes = client.createPlatformEndpoint(cpeReq);

            endpointArn = cpeRes.getEndpointArn();

        } catch (InvalidParameterException ipe) {

            String message = ipe.getErrorMessage();

            Log.d(getClass().getSimpleName(), "[DEBUG][RegistrationEndPoint] Exception message: " + message);

            // SNS rejects a duplicate create with a message that carries the existing ARN.
            // Recovering that ARN makes the create idempotent. Any other invalid-parameter error
            // is rethrown.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same [Tt]oken.*");

            Matcher m = p.matcher(message);

            if (m.matches()) {

                endpointArn = m.group(1);

            } else {

                throw ipe;

            }

        }

        // Store the endpoint arn for future use.
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    /**
     * The ARN lives only in this instance. The caller must pass it back through the constructor to
     * avoid creating a new endpoint on every run.
     */
    public String retrieveEndpointArn() {
        return arnStorage;
    }

    private void storeEndpointArn(String endpointArn) {
        this.arnStorage = endpointArn;
    }


    /*FIM - Retorno da extracao do token, cadastro do endPoint e retorno do ARN */
}
