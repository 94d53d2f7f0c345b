package unnamed;

import android.app.Activity;
import android.widget.ListPopupWindow;

/** A drop-down list of symbols; choosing one tells its position and closes the list. */
public class SymbolMenu extends ListPopupWindow {
    public interface OnItemClick {
        void onItemClick(int position);
    }

    public SymbolMenu(Activity activity) {
        super(activity);
        setModal(true);
    }

    public void setOnItemClick(OnItemClick listener) {
        setOnItemClickListener((parent, view, position, id) -> {
            listener.onItemClick(position);
            dismiss();
        });
    }
}
