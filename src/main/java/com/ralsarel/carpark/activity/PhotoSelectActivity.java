/*
 * Lets the user pick an image from any app that answers ACTION_GET_CONTENT, downsamples it, and
 * writes it as a JPEG named after the saved phone number under DCIM on external storage. onCreate
 * launches the picker straight away. onActivityResult receives the choice, calls save, and
 * finishes with RESULT_OK plus an image_path extra holding the file URI string. It finishes with
 * RESULT_CANCELED instead when the pick is cancelled or saving throws.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 从相册选一张图片作为头像，压缩保存为 DCIM/&lt;手机号&gt;.jpg，返回 image_path（文件 uri）
 */
public class PhotoSelectActivity extends BaseActivity implements View.OnClickListener
{
	private static final int REQUEST_PICK = 1;
	/** 头像最长边的像素上限 */
	private static final int MAX_SIZE = 480;

	private View back;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_select_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The picker opens before any user action, so this screen shows only until a result comes
		// back.
		startActivityForResult(intent, REQUEST_PICK);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored and the activity stays open.
		if (requestCode != REQUEST_PICK)
		{
			return;
		}
		if (resultCode != RESULT_OK || data == null || data.getData() == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		String tel = PreferenceManager.getDefaultSharedPreferences(this).getString("usertel", "");
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/" + tel
				+ ".jpg");
		try
		{
			save(data.getData(), file);
			Intent intent = new Intent();
			intent.putExtra("image_path", Uri.fromFile(file).toString());
			setResult(RESULT_OK, intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showToast("图片保存失败");
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/** 解码所选图片（按 MAX_SIZE 缩小），以 JPEG 写入 file */
	private void save(Uri uri, File file) throws IOException
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		int sample = 1;
		// Doubles the sample while halving again would still leave the longest side at or above
		// MAX_SIZE. For example, 3000 px gives 2, then 4, then stops because 3000/8 = 375, so
		// decoding yields about 750 px. A failed bounds decode leaves outWidth at -1, so the
		// sample stays 1.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIZE)
		{
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		// A stream that cannot be decoded ends here, and the caller then reports a save failure.
		if (bitmap == null)
		{
			throw new IOException("not an image: " + uri);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		finally
		{
			out.close();
		}
	}
}
