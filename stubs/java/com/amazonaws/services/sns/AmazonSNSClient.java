/*
 * Stand-in for the AWS Mobile SDK's SNS client (com.amazonaws.services.sns). Amazon SNS is out of
 * reach here, so its platform endpoints live in this process, kept as SNS keeps them: one endpoint
 * per device token, each with its Token and Enabled attributes.
 */
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {

    private static final Map<String, Map<String, String>> ENDPOINTS = new HashMap<>();

    /**
     * The credentials are ignored here, and every client shares the one static endpoint table.
     */
    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    /**
     * The stand-in holds every region's endpoints alike.
     */
    public void setRegion(Region region) {
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        synchronized (ENDPOINTS) {
            for (Map.Entry<String, Map<String, String>> endpoint : ENDPOINTS.entrySet()) {
                // Any token already held throws here, even with matching attributes, unlike SNS,
                // which returns the existing endpoint's ARN in that case.
                if (endpoint.getValue().get("Token").equals(request.getToken())) {
                    throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint " + endpoint.getKey()
                            + " already exists with the same Token, but different attributes.");
                }
            }
            String arn = request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", request.getToken());
            attributes.put("Enabled", "true");
            ENDPOINTS.put(arn, attributes);
            return new CreatePlatformEndpointResult(arn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            return new GetEndpointAttributesResult(new HashMap<>(endpoint(request.getEndpointArn())));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            endpoint(request.getEndpointArn()).putAll(request.getAttributes());
        }
    }

    private static Map<String, String> endpoint(String arn) {
        Map<String, String> attributes = ENDPOINTS.get(arn);
        if (attributes == null) {
            throw new NotFoundException("Endpoint does not exist");
        }
        return attributes;
    }
}
