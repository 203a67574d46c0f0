/*
 * Binds the properties under the bcb.receipt prefix into one Spring bean whose getters and setters
 * Lombok generates, so other components can inject it to read these string settings.
 */
package io.valrirex.valrirex_job_analysis.Configure;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "bcb.receipt")
@Data
public class ValriRexReceiptConfigure {
    /**
     * Each field takes the value of the matching bcb.receipt property; a field with no configured
     * property stays null.
     */
    private String clt;
    private String cltBCBAddress;
    private String cgs;
    private String cgsBCBAddress;
    private String cgsXtAddress;
    private String dice2win;
    private String dice2winBCBAddress;
    private String dice2winUSDX;
    private String dice2winDC;
    private String dice2winXT;
    private String jointPurse;
    private String dragonVsTiger;
    private String dragonVsTigerBCBAddress;
    private String dragonVsTigerUSDXAddress;
    private String dragonVsTigerDCAddress;
    private String dragonVsTigerXTAddress;
    private String bpb;
    private String bpbAddress;
}
