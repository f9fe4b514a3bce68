/*
 * Hands the widget host an AgendaRemoteViewsFactory built from the application context and the
 * incoming intent.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetAgendaService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new AgendaRemoteViewsFactory(this.getApplicationContext(), intent));
    }

}
