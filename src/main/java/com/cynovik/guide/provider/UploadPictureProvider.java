package com.cynovik.guide.provider;

import androidx.core.content.FileProvider;

/**
 * Hands images of the app's own files (coupon images, challenge photos) to other apps through
 * content URIs, authority "<package>.fileprovider". The shared folders are listed in
 * res/xml/upload_picture_paths.xml, named by the provider's meta-data in the manifest. A class of
 * its own keeps this provider apart from a FileProvider a library may declare.
 */
public class UploadPictureProvider extends FileProvider {
}
