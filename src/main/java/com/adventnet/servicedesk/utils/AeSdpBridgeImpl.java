package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {
}
