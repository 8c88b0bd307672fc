package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;

@Component
public class ExternalUrlSupplier {

    public URL getURL(HttpRequest request) throws MalformedURLException {
        return request.getURI().resolve("/").toURL();
    }
}
