/*
 * Lets the logged-in user change avatar, nickname and one-line remark, showing the saved user
 * first and then refreshing it from the server by token. An avatar change runs a chain of
 * activities keyed by request code: 0 picks a gallery image and copies it into a timestamped file
 * in the public Downloads folder, 1 has the camera write straight into such a file, and both then
 * hand that file to a crop activity under code 2. The imageUri field carries the file through
 * every step. Network calls run on plain threads and post results back through runOnUiThread to an
 * SVProgressHUD.
 */
package info.zenberia.worldstreetview;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.baoyz.actionsheet.ActionSheet;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.network.StreetViewException;
import info.zenberia.worldstreetview.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EditUserInfoActivity extends BaseAppCompatActivity{
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView remarkView;
    private View logoContainer;
    private View nicknameContainer;
    private View remarkContainer;
    /**
     * Target file for the current pick, capture and crop; set by pickImageFromGallery or
     * captureImageFromCamera and read again in onActivityResult, so it must stay set across the
     * whole chain.
     */
    private Uri imageUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        setTitle("编辑用户资料");
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        avatarView = (ImageView)findViewById(R.id.logo);
        nicknameView = (TextView)findViewById(R.id.nickname);
        remarkView = (TextView)findViewById(R.id.remark);
        logoContainer = findViewById(R.id.row_logo);
        nicknameContainer = findViewById(R.id.row_nickname);
        remarkContainer = findViewById(R.id.row_remark);
        // Fills the views from the locally saved user before the network refresh below replaces
        // them.
        showUserInfo();
        // Each whole row container takes the tap, not only its text, so a tap anywhere on the row
        // opens its editor.
        logoContainer.setOnClickListener((view)-> {
            showAvatarActionSheet(view);
        });
        nicknameContainer.setOnClickListener((view)->{
            onNicknameClick(view);
        });
        remarkContainer.setOnClickListener((view)->{
            onRemarkClick(view);
        });
        // 重新加载一次用户信息
        reloadUserInfo();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Asks for camera and storage access up front under request code 1, since the capture and
        // copy steps write into external storage.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar Up arrow closes this screen; the item is still passed on to the
        // superclass.
        if(id==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onUploadFinished(){
    }

    /**
     * Fetches the current user by the saved token on a background thread, then saves and
     * re-renders it on the UI thread; with no logged-in user it returns early and shows no HUD.
     */
    private void reloadUserInfo() {
        User user = AppState.getLoginUser(this);
        if(user==null){
            return;
        }
        SVProgressHUD hud = new SVProgressHUD(this);
        hud.showWithStatus("加载中...");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    User u = StreetViewApi.getUserByToken(user.getToken());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.dismissImmediately();
                            // A null reply leaves the saved user and the views as they were; the
                            // HUD is dismissed either way.
                            if(u!=null){
                                AppState.saveLoginUser(EditUserInfoActivity.this, u);
                                showUserInfo();
                            }
                        }
                    });
                }catch (StreetViewException e){
                    // A failed request only closes the HUD, so the old values stay on screen.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.dismissImmediately();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Reads the saved user from AppState, not the network, so it shows whatever reloadUserInfo or
     * login last stored.
     */
    private void showUserInfo() {
        User user = AppState.getLoginUser(this);
        nicknameView.setText(user.getNickName());
        remarkView.setText(user.getRemark());
        ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView);
    }

    private void showAvatarActionSheet(View view){
        // The event is logged before the sheet opens, so every tap on the row counts whether or
        // not an option is then chosen.
        MobclickAgent.onEvent(this, "change_logo");
        // The callback index follows the order of the options: 0 opens the camera, 1 the gallery.
        // Cancel is set separately and is reported through onDismiss.
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles("拍照", "选择相册照片");
        builder.setCancelableOnTouchOutside(true);
        builder.setListener(new ActionSheet.ActionSheetListener() {
            // Dismissal, including cancel, needs no action here.
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // 回调index 0 1 2...
                if (0 == index) {
                    captureImageFromCamera();
                }
                if (1 == index) {
                    pickImageFromGallery();
                }
            }
        });
        builder.show();
    }

    private void onNicknameClick(View view){
        MobclickAgent.onEvent(this, "change_nickname");
        showNicknameDialog();
    }

    private void onRemarkClick(View view){
        MobclickAgent.onEvent(this, "change_remark");
        showRemarkDialog();
    }

    /**
     * Runs on the UI thread after the HUD was dismissed and reuses that same HUD for the success
     * message.
     */
    private void onUploadSuccess(SVProgressHUD hud){
        hud.showSuccessWithStatus("上传头像成功");
        onUploadFinished();
    }

    /**
     * Shows the loading HUD here on the UI thread, then uploads on a new thread, which must not
     * touch views directly.
     */
    private void uploadBitmap(Bitmap bitmap){
        SVProgressHUD hud = new SVProgressHUD(this);
        hud.showWithStatus("加载中...");
        new Thread(()-> {
            uploadAvatar(bitmap, hud);
        }).start();
    }

    /**
     * Runs off the UI thread, so every HUD call is posted through runOnUiThread. A false return
     * dismisses the HUD and shows a failure; a StreetViewException shows its message instead.
     */
    private void uploadAvatar(Bitmap bitmap, SVProgressHUD hud) {
        try {
            boolean flag = StreetViewApi.updateAvatar( bitmap);
            runOnUiThread(()->{
               hud.dismissImmediately();
            });
            // The dismiss and the result are separate posts, but runOnUiThread runs them in the
            // order posted, so the message always follows the dismiss.
            if(flag){
                runOnUiThread(()->{
                    onUploadSuccess(hud);
                });
            }else{
                runOnUiThread(()->{
                    hud.showErrorWithStatus("上传失败");
                });
            }
        } catch (StreetViewException e) {
            e.printStackTrace();
            runOnUiThread(()->{
                hud.showErrorWithStatus(e.getMessage());
            });
        }
    }

    /**
     * Chooses the copy target before the picker opens; the name is the clock in milliseconds plus
     * .jpg, so a clock of 123456 gives 123456.jpg.
     */
    public void pickImageFromGallery() {
        String photoPath = System.currentTimeMillis() + ".jpg";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), photoPath);

        imageUri = Uri.fromFile(file);

        // Request code 0 brings the picked image's content Uri back to onActivityResult, which
        // copies it into imageUri.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, 0);
    }


    /**
     * The camera writes the photo to imageUri through EXTRA_OUTPUT, and onActivityResult for code
     * 1 ignores the returned intent and crops that file.
     */
    public void captureImageFromCamera() {
        //先new出一个带有拍照功能的intent，其实就是打开照相机的intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //获取外部文件路径
        String photoPath = System.currentTimeMillis() + ".jpg";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), photoPath);

        imageUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

        //启动拍照,并保存到临时文件
        startActivityForResult(intent, 1);
    }

    /**
     * Asks the system crop activity for a square 250 by 250 JPEG under request code 2, written
     * back over the same imageUri it reads, so the crop replaces the copied or captured image.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);

        //将剪切好的图片存储到我们的imageUri中
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); //选取以URI的形式保存图片的，定义了存储结果的URI参数

        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0: the gallery returned a content Uri whose bytes are copied into the imageUri
        // file, so the crop reads and overwrites one plain file. resultCode is not checked; a
        // missing intent counts as failure.
        if (requestCode == 0) {
            if (data != null) {
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                // All four handles are try-with-resources, so both descriptors and both streams
                // close even when the copy throws.
                try (ParcelFileDescriptor pfdInput = cr.openFileDescriptor(uri, "r");
                     FileInputStream fileInputStream = new FileInputStream(pfdInput.getFileDescriptor());
                     ParcelFileDescriptor pfdOut = cr.openFileDescriptor(imageUri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfdOut.getFileDescriptor())) {
                    // Copies up to 2048 bytes per pass and writes only the count read returns; a
                    // 5000-byte source read in full buffers takes three passes, writing 2048, 2048
                    // and 904 bytes.
                    while (fileInputStream.available() > 0) {
                        byte[] buffer = new byte[2048];
                        fileOutputStream.write(buffer, 0, fileInputStream.read(buffer));
                    }
                    // Cropping starts only on a whole copy; a failed one is reported.
                    cropImage(imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "获取相册图片数据失败！", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "获取相册图片数据失败！", Toast.LENGTH_SHORT).show();
            }

        }
        else if (requestCode == 1 && resultCode == RESULT_OK) {
            // The camera wrote into external storage, so cropping needs it mounted. A cancelled
            // capture wrote nothing, so nothing is cropped.
            boolean isMounted = isExternalStorageMounted();
            if (isMounted) {
                //启动裁剪intent
                cropImage(imageUri);
            } else {
                Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            // The cropped image is read from the imageUri file, not from the intent; the intent
            // only has to be non-null.
            if (data != null) {  //有数据
                Bitmap bitmap = null;
                // Decodes the cropped file, shows it at once and then uploads it, so the preview
                // does not wait for the server.
                try (InputStream cropped = getContentResolver().openInputStream(imageUri)) {
                    bitmap = BitmapFactory.decodeStream(cropped);
                    avatarView.setImageBitmap(bitmap);
                    uploadBitmap(bitmap);
                } catch (IOException e) {
                    Toast.makeText(this, "处理图片失败：" + e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // The temporary file is deleted whether or not the crop returned data; each new pick
            // or capture makes a fresh imageUri.
            String filePath = null;  //获取路径
            try {
                filePath = imageUri.getPath();
                File file = new File(filePath);
                file.delete();  //删除临时路径的图片
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the primary external storage state is exactly MEDIA_MOUNTED; a read-only
     * mount counts as absent.
     */
    private boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edits only the nickname but sends both fields, taking the remark unchanged from
     * AppState.currentUser; the field starts with the current nickname.
     */
    private void showNicknameDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfoActivity.this);
        builder.setTitle("请输入昵称");
        EditText editText = new EditText(this);
        editText.setText(AppState.currentUser.getNickName());
        builder.setView(editText);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickname = editText.getText().toString();
                SVProgressHUD hud = new SVProgressHUD(EditUserInfoActivity.this);
                hud.showWithStatus("操作中...");
                // The request runs on its own thread; the HUD and the views are touched only
                // inside runOnUiThread.
                new Thread(()->{
                    try {
                        boolean f = StreetViewApi.updateUserInfo(nickname, AppState.currentUser.getRemark());
                        runOnUiThread(()->{
                            showResult(hud, f);
                        });
                    } catch (StreetViewException e) {
                        e.printStackTrace();
                        runOnUiThread(()->{
                            hud.dismissImmediately();
                            hud.showErrorWithStatus(e.getMessage());
                        });
                    }
                }).start();
            }
            // On success the user is fetched again, which saves the new values and repaints the
            // rows.
            private void showResult(SVProgressHUD hud, boolean flag){
                hud.dismissImmediately();
                if(flag){
                    hud.showSuccessWithStatus("修改成功");
                    reloadUserInfo();
                }else{
                    hud.showErrorWithStatus("修改失败，请重试");
                }
            }
        });
        // Cancel only shows a toast; the dialog closes by itself.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(EditUserInfoActivity.this, "你点了取消", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Mirror of showNicknameDialog for the remark: the edited remark is sent with the nickname
     * taken unchanged from AppState.currentUser.
     */
    private void showRemarkDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfoActivity.this);
        builder.setTitle("请输入一句话介绍");
        EditText editText = new EditText(this);
        editText.setText(AppState.currentUser.getRemark());
        builder.setView(editText);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String remark = editText.getText().toString();
                SVProgressHUD hud = new SVProgressHUD(EditUserInfoActivity.this);
                hud.showWithStatus("操作中...");
                new Thread(()->{
                    try {
                        boolean f = StreetViewApi.updateUserInfo(AppState.currentUser.getNickName(), remark);
                        runOnUiThread(()->{
                            showResult(hud, f);
                        });
                    } catch (StreetViewException e) {
                        e.printStackTrace();
                        runOnUiThread(()->{
                            hud.dismissImmediately();
                            hud.showErrorWithStatus(e.getMessage());
                        });
                    }
                }).start();
            }
            private void showResult(SVProgressHUD hud, boolean flag){
                hud.dismissImmediately();
                if(flag){
                    hud.showSuccessWithStatus("修改成功");
                    reloadUserInfo();
                }else{
                    hud.showErrorWithStatus("修改失败，请重试");
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(EditUserInfoActivity.this, "你点了取消", Toast.LENGTH_SHORT).show();
            }
        });
        // Back or an outside tap also closes the dialog without sending anything.
        builder.setCancelable(true);
        builder.create().show();
    }
}
