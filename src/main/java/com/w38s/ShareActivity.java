/*
 * Turns a Receipt into a PNG share image. onCreate reads the receipt and file name, then calls
 * render, which inflates the layout, fills it from the receipt and the intent extras, measures it
 * at a fixed width and draws it onto a white bitmap. The PNG is written under the cache "images"
 * folder and returned through a FileProvider content uri. Every exit path finishes the activity
 * and sets a result: OK with "image_uri", or CANCELED when the receipt is missing or writing
 * fails.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.Receipt;
import app.network.AppToast;

import web.id.isipulsa.appkita.R;

/**
 * Renders a receipt (extra "data") to a PNG named by "file_name", with the "header" on top, the
 * "footer" below, "{HARGA}" replaced by "harga" and the stored logo when "print_logo" is set. The
 * result carries the image's shareable content uri as "image_uri".
 */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a receipt, the activity cancels and closes at once.
        Receipt receipt = (Receipt) getIntent().getSerializableExtra("data");
        if (receipt == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        String fileName = getIntent().getStringExtra("file_name");
        if (fileName == null || fileName.isEmpty()) {
            // Used when the extra is missing or empty.
            fileName = "receipt.png";
        }
        try {
            Bitmap bitmap = render(receipt);
            File dir = new File(getCacheDir(), "images");
            // A directory that can't be created raises an IOException, which leads to the error
            // toast and a CANCELED result below.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException(dir.getPath());
            }
            // Slashes become dashes so the name stays inside the images folder: "a/b.png" is
            // written as "a-b.png".
            File file = new File(dir, fileName.replace("/", "-"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths, which the catch handles.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            setResult(Activity.RESULT_OK, new Intent().putExtra("image_uri", uri.toString()));
        } catch (IOException | IllegalArgumentException e) {
            AppToast.makeToast(baseContext, getString(R.string.error), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
            setResult(Activity.RESULT_CANCELED);
        }
        // Reached on both success and failure, so the caller always gets its result.
        finish();
    }

    private Bitmap render(Receipt receipt) {
        // Inflated without a parent, because the view is never shown on screen, only drawn into a
        // bitmap.
        View view = getLayoutInflater().inflate(R.layout.share_activity, null);
        String header = getIntent().getStringExtra("header");
        String footer = getIntent().getStringExtra("footer");
        String price = getIntent().getStringExtra("harga");

        if (getIntent().getBooleanExtra("print_logo", false)) {
            // The logo is shown only when the flag is set and a logo is available. Otherwise its
            // view is left as the layout defines it.
            Bitmap logo = appConfig.getLogo(0);
            if (logo != null) {
                ImageView logoView = view.findViewById(R.id.logo);
                logoView.setImageBitmap(logo);
                logoView.setVisibility(View.VISIBLE);
            }
        }
        setText(view, R.id.header, header);
        setText(view, R.id.date, receipt.getDate());
        setText(view, R.id.title, receipt.getTitle());
        setText(view, R.id.subtitle, receipt.getSubtitle());
        LinearLayout rows = view.findViewById(R.id.rows);
        // Each item is a label and an optional value. The two columns use weight 1 with zero
        // width, so each takes half of the row.
        for (String[] item : receipt.getItems()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(this);
            label.setTextColor(Color.BLACK);
            label.setText(item[0]);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (item.length > 1) {
                TextView value = new TextView(this);
                value.setTextColor(Color.BLACK);
                value.setGravity(Gravity.END);
                String text = item[1];
                // "{HARGA}" is replaced only in values, and only when the "harga" extra was given.
                if (price != null) {
                    text = text.replace("{HARGA}", price);
                }
                value.setText(text);
                row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            rows.addView(row);
        }
        // With no serial number, both the label and the number are hidden.
        if (!receipt.getSerialNumber().isEmpty()) {
            setText(view, R.id.serialLabel, receipt.getSerialLabel());
            TextView serial = view.findViewById(R.id.serialNumber);
            serial.setText(receipt.getSerialNumber());
            // Styles "2h" and "2wh" enlarge the serial number to 20sp.
            if (receipt.getSerialStyle().equals("2h") || receipt.getSerialStyle().equals("2wh")) {
                serial.setTextSize(20);
            }
        } else {
            view.findViewById(R.id.serialLabel).setVisibility(View.GONE);
            view.findViewById(R.id.serialNumber).setVisibility(View.GONE);
        }
        setText(view, R.id.footer, receipt.getFooter());
        setText(view, R.id.userFooter, footer);

        // 360dp converted to pixels. For example, density 2.0 gives 720 px.
        int width = (int) (360 * getResources().getDisplayMetrics().density);
        // Exact width and unlimited height, so the measured height fits all content.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // At least 1, because Bitmap.createBitmap rejects a zero height.
        int height = Math.max(1, view.getMeasuredHeight());
        // Layout must run before draw, or the children would have no positions.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first, because ARGB_8888 starts out transparent.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A null or empty text hides the view instead of leaving an empty line in the image.
     */
    private static void setText(View root, int id, String text) {
        TextView view = root.findViewById(id);
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
