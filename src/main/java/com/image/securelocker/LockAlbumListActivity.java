/*
 * Empty activity with no behavior beyond AppCompatActivity's own.
 */
package com.image.securelocker;

import androidx.appcompat.app.AppCompatActivity;

public class LockAlbumListActivity extends AppCompatActivity {
	
}
