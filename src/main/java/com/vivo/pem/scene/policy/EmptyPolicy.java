package com.vivo.pem.scene.policy;

/**
 * 空策略
 */
class EmptyPolicy
{
}
