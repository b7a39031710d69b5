package mob.exchange.tech.conn.fragments.kyc.steps.identity

private const val PERMISSIONS_REQUEST_CODE = 123
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12

/**
 * Photo size bounds in bytes: 500000 is about 0.5 MB and 10000000 about 10 MB.
 */
private const val MIN_PHOTO_SIZE = 500000
private const val MAX_PHOTO_SIZE = 10000000
